/*
 * Renders the join and quality preferences as rows. Each switch stores its new value through
 * MeetStore.updatePrefs, while the quality row only raises the editQuality flag for a caller to
 * act on.
 */
package `fun`.bririvik.meet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import `fun`.bririvik.kit.SwitchRow
import `fun`.bririvik.kit.ValueRow

@Composable
internal fun ColumnScope.MeetQualityRows(prefs: MeetPrefs, editQuality: MutableState<Boolean>) {
    // Each switch copies the current prefs p with just one field replaced, so every other setting
    // is kept.
    SwitchRow("Mikrofon kapalı katıl", prefs.joinMicMuted, onChange = { v -> MeetStore.updatePrefs { p -> p.copy(joinMicMuted = v) } })
    SwitchRow("Kamera kapalı katıl", prefs.joinCamOff, onChange = { v -> MeetStore.updatePrefs { p -> p.copy(joinCamOff = v) } })
    SwitchRow("Varsayılan sadece ses", prefs.audioOnlyDefault, onChange = { v -> MeetStore.updatePrefs { p -> p.copy(audioOnlyDefault = v) } })
    // Shows the label of defaultQuality; clicking sets editQuality to true and changes no pref
    // here.
    ValueRow("Video kalitesi", prefs.defaultQuality.label, onClick = { editQuality.value = true })
}
