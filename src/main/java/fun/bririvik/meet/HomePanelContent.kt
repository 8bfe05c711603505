/*
 * Lays out the home panel inside a column: a room-code field, a row with new-room and join
 * buttons, and the audio-only chips. It passes the same codeInput and audioOnlyMode states to the
 * trailing icon and the chips, so typing, clearing, pasting and chip taps all change the values
 * the buttons read. A new room calls onOpenLobby with a freshly generated code, and both join
 * paths go through submitJoin.
 */
package `fun`.bririvik.meet

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import `fun`.bririvik.kit.DoButton
import `fun`.bririvik.kit.DoSecondaryButton
import `fun`.bririvik.kit.DoTextField

class HomePanelContent(
    private val onOpenLobby: (String, Boolean, Boolean, String, Int) -> Unit,
    private val focusRequester: FocusRequester,
    private val codeInput: MutableState<String>,
    private val audioOnlyMode: MutableState<Boolean>,
    private val context: Context,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun ColumnScope.invoke() {
        // Attaching focusRequester lets a caller that holds the same instance move focus into this
        // field; ImeAction.Go is what makes the onGo handler fire.
        DoTextField(
            value = codeInput.value,
            onValueChange = { codeInput.value = it },
            label = "Oda kodu veya bağlantı",
            leadingIcon = Icons.Rounded.Videocam,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { submitJoin(onOpenLobby, codeInput, audioOnlyMode) }),
            modifier = Modifier
                .focusRequester(focusRequester)
                .testTag("oda_kodu"),
            trailingIcon = { HomeScreenTrailingIcon(context, codeInput)() },
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The audio flag is read at click time, so the current chip choice is used; this call
            // passes false, an empty string and 0 as the last three arguments.
            DoButton(
                text = "Yeni oda",
                onClick = { onOpenLobby(RoomCode.generate(), audioOnlyMode.value, false, "", 0) },
                leadingIcon = Icons.Rounded.Add,
                modifier = Modifier
                    .weight(1f)
                    .testTag("yeni_oda"),
            )
            // Same arguments as the keyboard Go action, so both join paths behave the same.
            DoSecondaryButton(
                text = "Katıl",
                onClick = { submitJoin(onOpenLobby, codeInput, audioOnlyMode) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("katil"),
            )
        }

        // A fresh HomeScreenChips wrapper is built on each recomposition, but the state lives in
        // audioOnlyMode, so no selection is lost.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { with(HomeScreenChips(audioOnlyMode)) { invoke() } }
    }
}
