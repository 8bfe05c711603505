/*
 * Draws one row of the room history list for an entry looked up by index in items. The row shows a
 * headline and a one-line metadata string, followed by four fixed-size icon buttons. Tapping the
 * row hands the entry to onJoin, and the rename button hands it to onRename, so the caller decides
 * what joining and renaming do. Pinning and deleting call MeetStore directly, keyed by the entry's
 * code. Copying goes through the clipboard service of ctx.
 */
package `fun`.bririvik.meet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import `fun`.bririvik.kit.DoColors
import `fun`.bririvik.kit.DoShapes
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Her öğe: üstte toplantı adı (yoksa oda kodu),
 * altta kod + giriş tarihi + süre + LAN izi; sağda sabitle/kopyala/yeniden
 * adlandır/sil butonları.
 */
class HistoryTabItemContent(
    private val items: List<RoomHistoryEntry>,
    private val onJoin: (RoomHistoryEntry) -> Unit,
    private val ctx: Context,
    private val onRename: (RoomHistoryEntry) -> Unit,
) {
    /**
     * Called once per index by the lazy list; the index must be valid for items, or the lookup
     * below throws.
     */
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // lastJoinedAt is read as epoch milliseconds, as Date(Long) expects. It is shown as day,
        // abbreviated month and 24-hour time, using trLocale.
        val dateStr = SimpleDateFormat("dd MMM HH:mm", trLocale).format(Date(entry.lastJoinedAt))
        // The clip uses the same shape as the Surface, which keeps the click ripple inside the
        // rounded corners. The border uses the accent colour for pinned entries and the line
        // colour otherwise.
        Surface(
            modifier = Modifier.fillMaxWidth().clip(DoShapes.large)
                .clickable { onJoin(entry) },
                shape = DoShapes.large, color = DoColors.panel,
                border = BorderStroke(1.dp, if (entry.pinned) DoColors.accent else DoColors.line),
            ) {
                Row(modifier = Modifier.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // weight(1f) gives the text column whatever width the four 36dp buttons leave.
                    // Long text is then cut off instead of pushing the buttons out of the row.
                    Column(modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        // An empty title falls back to the room code, so the headline is never
                        // blank.
                        Text(entry.title.ifEmpty { entry.code },
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                        // For example, an untitled entry with durationSec 0 and isLan false yields
                        // just the date. A titled LAN entry with durationSec 90 yields the code,
                        // the date, the formatted duration and LAN, joined by " · ".
                        val meta = buildString {
                            // The code is prefixed only when a title is shown, because otherwise
                            // the code is already the headline.
                            if (entry.title.isNotEmpty()) append("${entry.code} · ")
                            append(dateStr)
                            // Zero and negative durations are left out entirely.
                            if (entry.durationSec > 0) append(" · ${RoomCode.formatDuration(entry.durationSec)}")
                            if (entry.isLan) append(" · LAN")
                        }
                        Text(meta, style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            color = DoColors.muted)
                    }
                    // Sends the inverse of the pinned value captured when this row was composed.
                    IconButton(onClick = { MeetStore.togglePin(entry.code) },
                        modifier = Modifier.size(36.dp)) {
                        Icon(if (entry.pinned) Icons.Filled.PushPin else Icons.Outlined.PushPin,
                            contentDescription = if (entry.pinned) "Sabiti kaldır" else "Sabitle",
                            tint = if (entry.pinned) DoColors.accent else LocalContentColor.current)
                    }
                    // The plain-text clip carries only the room code, under the label "code". The
                    // toast then confirms the copy.
                    IconButton(onClick = {
                        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                            .setPrimaryClip(ClipData.newPlainText("code", entry.code))
                        Toast.makeText(ctx, "Kod kopyalandı", Toast.LENGTH_SHORT).show()
                    }, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Outlined.ContentCopy, contentDescription = "Kodu kopyala")
                    }
                    IconButton(onClick = { onRename(entry) },
                        modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Outlined.Edit, contentDescription = "Yeniden adlandır")
                    }
                    // Deletion is addressed by code alone, just like pinning.
                    IconButton(onClick = { MeetStore.deleteHistory(entry.code) },
                        modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Outlined.Delete, contentDescription = "Sil")
                    }
                }
            }
    }
}
