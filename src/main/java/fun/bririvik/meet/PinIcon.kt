/*
 * Draws a small fixed pin icon whose tint reflects the entry's pinned flag, accent when pinned and
 * muted otherwise. It only displays the pinned state and never changes it.
 */
package `fun`.bririvik.meet

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import `fun`.bririvik.kit.DoColors

private class PinIcon(
    private val entry: RoomHistoryEntry,
) {
    @Composable
    fun Content() {
        Icon(
            Icons.Rounded.PushPin,
            contentDescription = "Sabitle",
            modifier = Modifier.size(18.dp),
            tint = if (entry.pinned) DoColors.accent else DoColors.muted,
        )
    }
}
