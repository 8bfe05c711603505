/*
 * Renders one lazy-list item as a single participant video tile. It reads items[index] and
 * remembers a callback that passes that participant to onPin. It then draws ParticipantVideoTile
 * 104 dp wide, filling the remaining space.
 */
package `fun`.bririvik.meet

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class VideoStageParticipantTile(
    private val items: List<Participant>,
    private val onPin: (Participant) -> Unit,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, otherwise this throws.
        val participant = items[index]
        // The lambda is rebuilt only when onPin or the participant differs; otherwise the same
        // instance is passed again.
        val remembered = remember(onPin, participant) { { onPin(participant) } }
        ParticipantVideoTile(
            participant,
            remembered,
            Modifier.width(104.dp).fillMaxSize(),
            true,
        )
    }
}
