/*
 * Wraps an icon lambda as a callable composable that invokes it unchanged.
 */
package `fun`.bririvik.kit

import androidx.compose.runtime.Composable

internal class IconSlot(
	private val icon: @Composable () -> Unit,
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		icon()
	}
}
