/*
 * Binds two chips to one audioOnlyMode flag so exactly one appears selected; each click sets the
 * flag to its chip's value.
 */
package `fun`.bririvik.meet

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import `fun`.bririvik.kit.DoChip

class HomeScreenChips(
    private val audioOnlyMode: MutableState<Boolean>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun FlowRowScope.invoke() {
        DoChip(
            label = "Görüntülü",
            selected = !audioOnlyMode.value,
            onClick = { audioOnlyMode.value = false },
        )
        DoChip(
            label = "Sadece ses",
            selected = audioOnlyMode.value,
            onClick = { audioOnlyMode.value = true },
        )
    }
}
