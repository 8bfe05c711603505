/*
 * Wraps the connection rows in a "Bağlantı" settings section as one lazy list item, passing both
 * edit flags through unchanged.
 */
package `fun`.bririvik.meet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import `fun`.bririvik.kit.SettingsSection

@Composable
internal fun LazyItemScope.MeetConnectionItem(prefs: MeetPrefs, editServer: MutableState<Boolean>, editTurn: MutableState<Boolean>) { SettingsSection("Bağlantı") { MeetConnectionRows(prefs, editServer, editTurn) } }
