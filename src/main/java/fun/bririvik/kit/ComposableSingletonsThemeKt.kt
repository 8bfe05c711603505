/*
 * Holds two shared RowScope lambdas with empty bodies. Passing either one where row content is
 * required fills that slot with nothing, and every caller gets the same instance.
 */
package `fun`.bririvik.kit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Tema tarafında paylaşılan, tek örnek olarak tutulan boş satır içerikleri.
 */
internal object ComposableSingletonsThemeKt {
  @Suppress("ktlint:standard:backing-property-naming")
  internal val `lambda-1`: @Composable (RowScope.() -> Unit) = @Composable {
  }

  @Suppress("ktlint:standard:backing-property-naming")
  internal val `lambda-2`: @Composable (RowScope.() -> Unit) = @Composable {
  }
}
