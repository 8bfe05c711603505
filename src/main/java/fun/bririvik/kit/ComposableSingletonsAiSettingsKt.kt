/*
 * Holds two composable lambdas, each kept as one shared instance. The first draws a 16 dp filled
 * check icon described as "Anahtar var". The second runs in a ColumnScope and shows DoAiSettings
 * with false.
 */
package `fun`.bririvik.kit

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * AiSettings ekranında paylaşılan, tek örnek olarak tutulan composable lambdalar.
 */
internal object ComposableSingletonsAiSettingsKt {
  @Suppress("ktlint:standard:backing-property-naming")
  internal val `lambda-1`: @Composable (() -> Unit) = @Composable {
    Icon(
      Icons.Filled.Check,
      contentDescription = "Anahtar var",
      modifier = Modifier.size(16.dp),
    )
  }

  @Suppress("ktlint:standard:backing-property-naming")
  internal val `lambda-2`: @Composable (ColumnScope.() -> Unit) = @Composable {
    DoAiSettings(false)
  }
}
