/*
 * Renders one lazy-list item as a horizontal line of participant tiles. items[index] holds the
 * participants of that line, placed in a full-width Row 210 dp tall, top-aligned, with 8 dp
 * gaps. Every tile gets weight 1 and a remembered callback that hands its participant to onPin. A
 * line with exactly one participant also gets a weighted Spacer.
 */
package `fun`.bririvik.meet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class VideoStageRowItem(private val items: List<List<Participant>>, private val onPin: (Participant) -> Unit) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // index must be below items.size, otherwise this throws.
        val row = items[index]
        // Row layout holding the tiles of this line
        Row(
            modifier = Modifier.fillMaxWidth().height(210.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each participant remembers its own callback. For three participants, each tile gets
            // one third of the width left after two 8 dp gaps.
            for (participant in row) {
                // The callback is rebuilt only if onPin or this participant changed.
                val remembered = remember(onPin, participant) { { onPin(participant) } }
                ParticipantVideoTile(
                    participant,
                    remembered,
                    Modifier.weight(1f).fillMaxSize(),
                    false,
                )
            }
            // A single tile only takes half of the line
            if (row.size == 1) {
                // The Spacer also has weight 1, so one tile and the Spacer each get (width minus 8
                // dp) / 2. An empty line draws neither tiles nor Spacer.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
