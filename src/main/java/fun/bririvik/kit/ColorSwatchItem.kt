/*
 * Draws the swatch at index i of items as a tappable circle. It is shown as selected by comparing
 * its ARGB int with the current color, unless the custom state shared with CustomColorButton is
 * on. A tap clears that state and then reports the swatch through onChange. The ring only moves
 * once the caller passes the new color back in.
 */
package `fun`.bririvik.kit

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp

/**
 * Body of a single swatch in the picker's color row.
 */
class ColorSwatchItem(
    private val items: List<Color>,
    private val color: Color,
    private val view: View,
    private val onChange: (Color) -> Unit,
    private val custom: MutableState<Boolean>,
) {
    /**
     * i must be a valid index into items, or the lookup below throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val swatch = items[i]
        // Selected only when no custom is in play AND this swatch matches the
        // active color.
        val active = !custom.value && swatch.toArgb() == color.toArgb()
        // The border is drawn after the background so it sits on top of the fill. It thickens from
        // 1.dp to 3.dp when the swatch is active.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(swatch)
                .border(
                    width = if (active) 3.dp else 1.dp,
                    color = if (active) DoColors.text else DoColors.line,
                    shape = CircleShape,
                )
                .clickable {
                    DoHaptics.tap(view)
                    // Custom mode is cleared before onChange so that the chosen swatch can show as
                    // active on the next composition.
                    custom.value = false
                    onChange(swatch)
                },
            contentAlignment = Alignment.Center,
        ) {
            if (active) {
                // Pure yellow (1, 1, 0) gives 0.886, which is above 0.6, so the check uses
                // onAccent. Pure blue gives 0.114, so the check is white.
                val checkColor = if (swatch.luminance() > 0.6f) DoColors.onAccent else Color.White
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = checkColor,
                )
            }
        }
    }
}
