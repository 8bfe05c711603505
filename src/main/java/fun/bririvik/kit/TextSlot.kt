/*
 * Callable composable that renders a body lambda under the theme's bodyMedium style, which nested
 * Text calls inherit.
 */
package `fun`.bririvik.kit

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable

internal class TextSlot(
	private val text: @Composable () -> Unit,
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		ProvideTextStyle(MaterialTheme.typography.bodyMedium) { text() }
	}
}
