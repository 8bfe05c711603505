/*
 * Renders the connection settings. The two server rows only set their edit flags to true, the
 * network switch stores its value through MeetStore.updatePrefs, and a destructive action clears
 * MeetStore's room history.
 */
package `fun`.bririvik.meet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import `fun`.bririvik.kit.ActionRow
import `fun`.bririvik.kit.DoPopup
import `fun`.bririvik.kit.SwitchRow
import `fun`.bririvik.kit.ValueRow

@Composable
internal fun ColumnScope.MeetConnectionRows(prefs: MeetPrefs, editServer: MutableState<Boolean>, editTurn: MutableState<Boolean>) {
    ValueRow("Sinyal sunucusu", prefs.serverHost, onClick = { editServer.value = true })
    // An empty turnUrl is shown as "Kapalı" instead of a blank value; any other value is shown as
    // is.
    ValueRow("TURN sunucusu", prefs.turnUrl.ifEmpty { "Kapalı" }, onClick = { editTurn.value = true })
    SwitchRow("Yerel ağ keşfi", prefs.lanDiscovery, onChange = { v -> MeetStore.updatePrefs { p -> p.copy(lanDiscovery = v) } })
    // The row is omitted whenever history is empty at composition; after clearHistory it shows a
    // "Geçmiş temizlendi" popup.
    if (MeetStore.history.isNotEmpty()) ActionRow("Oda geçmişini temizle", onClick = { MeetStore.clearHistory(); DoPopup.show("Geçmiş temizlendi") }, danger = true)
}
