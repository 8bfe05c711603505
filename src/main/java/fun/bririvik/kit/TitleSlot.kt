/*
 * Callable composable that renders a title lambda under the theme's titleLarge style, which nested
 * Text calls inherit.
 */
package `fun`.bririvik.kit

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable

internal class TitleSlot(
	private val title: @Composable () -> Unit,
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		ProvideTextStyle(MaterialTheme.typography.titleLarge) { title() }
	}
}
