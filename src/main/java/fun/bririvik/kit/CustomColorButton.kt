/*
 * Renders a rounded chip that flips a Boolean state owned by the caller. ColorSwatchItem reads the
 * same state, so turning custom mode on removes every swatch's selection ring, and tapping a
 * swatch turns custom mode off again.
 */
package `fun`.bririvik.kit

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * "Özel" chip in the picker's color row. Tap toggles custom color mode;
 * while it is active the chip is filled with the accent color.
 */
class CustomColorButton(
    private val view: View,
    private val custom: MutableState<Boolean>,
) {
    /**
     * Reading custom.value during composition subscribes the chip to that state, so each toggle
     * recomposes it with the new fill and label colors.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val active = custom.value
        // Clip comes before background so the fill follows the 20.dp corners of the 40.dp-high
        // chip. Padding comes last, so it insets the label without shrinking the tappable area.
        Row(
            modifier = Modifier
                .height(40.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(if (active) DoColors.accent else DoColors.raised)
                .clickable { DoHaptics.tap(view); custom.value = !custom.value }
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label color switches together with the fill so the text keeps its contrast on
            // either background.
            Text(
                "Özel",
                style = MaterialTheme.typography.labelLarge,
                color = if (active) DoColors.onAccent else DoColors.text,
            )
        }
    }
}
