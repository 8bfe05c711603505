/*
 * Places the background rows in an "Arka plan" settings section as a single lazy list item.
 */
package `fun`.bririvik.meet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import `fun`.bririvik.kit.SettingsSection

@Composable
internal fun LazyItemScope.MeetBackgroundItem(prefs: MeetPrefs) { SettingsSection("Arka plan") { MeetBackgroundRows(prefs) } }
