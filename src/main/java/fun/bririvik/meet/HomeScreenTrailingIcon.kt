/*
 * Picks the trailing button of the room-code field from the shared codeInput state: a clear button
 * while the field holds text, otherwise a paste button that runs the clipboard's first item
 * through RoomCode.extractFromInput.
 */
package `fun`.bririvik.meet

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import `fun`.bririvik.kit.DoPopup

class HomeScreenTrailingIcon(
    private val context: Context,
    private val codeInput: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Both branches write codeInput, so clearing switches this to the paste button on the next
        // recomposition and a successful paste switches it back.
        if (codeInput.value.isNotEmpty()) {
            IconButton(onClick = { codeInput.value = "" }) { Icon(Icons.Outlined.Close, "Temizle") }
        } else {
            // Fills the field with a room code found on the clipboard.
            IconButton(
                onClick = {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = cm.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
                    val code = RoomCode.extractFromInput(clip)
                    if (code.isNotEmpty()) {
                        // Only a non-empty extraction replaces the field; otherwise the field
                        // stays empty and the popup is shown.
                        codeInput.value = code
                    } else {
                        DoPopup.show("Panoda oda kodu yok")
                    }
                },
            ) { Icon(Icons.Outlined.ContentPaste, "Yapıştır") }
        }
    }
}
