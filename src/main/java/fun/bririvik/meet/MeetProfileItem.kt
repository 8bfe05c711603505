/*
 * Wraps the profile content in a "Profil" settings section as one lazy list item, passing prefs
 * and editName straight through.
 */
package `fun`.bririvik.meet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import `fun`.bririvik.kit.SettingsSection

@Composable
internal fun LazyItemScope.MeetProfileItem(prefs: MeetPrefs, editName: MutableState<Boolean>) { SettingsSection("Profil") { MeetProfileContent(prefs, editName) } }
