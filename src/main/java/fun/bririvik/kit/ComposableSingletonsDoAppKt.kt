/*
 * Keeps two shared composable lambdas that nest. The second calls DoTheme and passes it the first,
 * which shows DoPopupHost.
 */
package `fun`.bririvik.kit

import androidx.compose.runtime.Composable

/**
 * DoApp tarafında paylaşılan, tek örnek olarak tutulan composable lambdalar.
 */
internal object ComposableSingletonsDoAppKt {
  @Suppress("ktlint:standard:backing-property-naming")
  internal val `lambda-1`: @Composable (() -> Unit) = @Composable {
    DoPopupHost()
  }

  @Suppress("ktlint:standard:backing-property-naming")
  internal val `lambda-2`: @Composable (() -> Unit) = @Composable {
    DoTheme(`lambda-1`)
  }
}
