/*
 * Places the call quality rows inside a "Görüşme" settings section as one lazy list item, handing
 * prefs and editQuality on unchanged.
 */
package `fun`.bririvik.meet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import `fun`.bririvik.kit.SettingsSection

@Composable
internal fun LazyItemScope.MeetQualityItem(prefs: MeetPrefs, editQuality: MutableState<Boolean>) { SettingsSection("Görüşme") { MeetQualityRows(prefs, editQuality) } }
