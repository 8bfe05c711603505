/*
 * Holds one shared lazy-list item lambda. It adds an empty Spacer whose only size comes from
 * navigation bar padding, so the list it is placed in gains room equal to the system navigation
 * bar inset.
 */
package `fun`.bririvik.kit

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Settings ekranında paylaşılan, tek örnek olarak tutulan composable lambdalar.
 */
internal object ComposableSingletonsSettingsKt {
  @Suppress("ktlint:standard:backing-property-naming")
  internal val `lambda-1`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Spacer(Modifier.navigationBarsPadding())
  }
}
