/*
 * Renders three background-behavior switches. Each reads its value from prefs and, on change,
 * stores a copy of the prefs with that one field replaced.
 */
package `fun`.bririvik.meet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import `fun`.bririvik.kit.SwitchRow

@Composable
internal fun ColumnScope.MeetBackgroundRows(prefs: MeetPrefs) {
    // The switch state comes from the prefs argument, so a toggle shows only once updated prefs
    // are passed back in.
    SwitchRow("Arka planda devam et", prefs.keepInBackground, onChange = { v -> MeetStore.updatePrefs { p -> p.copy(keepInBackground = v) } })
    SwitchRow("Resim içinde Resim", prefs.autoPip, onChange = { v -> MeetStore.updatePrefs { p -> p.copy(autoPip = v) } })
    SwitchRow("Ahizede ekranı kapat", prefs.proximityScreenOff, onChange = { v -> MeetStore.updatePrefs { p -> p.copy(proximityScreenOff = v) } })
}
