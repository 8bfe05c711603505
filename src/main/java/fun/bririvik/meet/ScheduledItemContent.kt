/*
 * Renders the meeting at a list index as a panel. The top row has the title and date-and-code
 * text, then share and delete icon buttons; a full-width join button sits below. Share sends the
 * meeting code as plain text through a system chooser started from the held Context. Delete
 * removes the meeting in MeetStore by id, and join hands the meeting to the supplied callback.
 */
package `fun`.bririvik.meet

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import `fun`.bririvik.kit.DoButton
import `fun`.bririvik.kit.DoColors
import `fun`.bririvik.kit.Panel
import java.text.SimpleDateFormat
import java.util.Date

/** One row of the scheduled meetings list: title, date and code, share/delete actions and a join button. */
class ScheduledItemContent(
    private val items: List<ScheduledMeeting>,
    private val onJoin: (ScheduledMeeting) -> Unit,
    private val context: Context,
) {
    @Composable
    fun Content(index: Int) {
        // The index must fall inside items, or the lookup throws.
        val meeting = items[index]
        // Date reads scheduledAt as epoch milliseconds. The pattern gives a two-digit day, short
        // month name, year, then 24-hour hour and minute, with month names formatted for trLocale.
        val timeStr = SimpleDateFormat("dd MMM yyyy · HH:mm", trLocale).format(Date(meeting.scheduledAt))
        Panel(
            contentPadding = PaddingValues(all = 14.dp),
            gap = 8,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 gives the text column whatever width the two 36 dp buttons leave, so a
                // long title is cut to one line with an ellipsis.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        meeting.title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Joins the formatted time and the meeting code with a middle dot into one
                    // muted line.
                    Text(
                        timeStr + " · " + meeting.code,
                        color = DoColors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                IconButton(
                    onClick = {
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, meeting.code)
                        }
                        context.startActivity(
                            Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    },
                    modifier = Modifier.size(36.dp),
                ) {
                    Icon(Icons.Default.Share, contentDescription = null)
                }
                IconButton(
                    onClick = { MeetStore.deleteScheduled(meeting.id) },
                    modifier = Modifier.size(36.dp),
                ) {
                    Icon(Icons.Default.Delete, contentDescription = null)
                }
            }
            // The whole meeting, not its index, is passed to onJoin.
            DoButton("Odaya kat\u0131l", { onJoin(meeting) }, Modifier.fillMaxWidth())
        }
    }
}
