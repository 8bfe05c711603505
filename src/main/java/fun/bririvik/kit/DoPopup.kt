/*
 * Holds the single popup that is currently shown, as Compose state. Each show or action call
 * replaces any previous popup, and dismiss or set(null) clears it.
 */
package `fun`.bririvik.kit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object DoPopup {
    var current by mutableStateOf<PopupData?>(null)
        private set

    /**
     * Leaves action, onAction and persistent to PopupData's defaults.
     */
    fun show(title: String, message: String? = null, isError: Boolean = false) {
        current = PopupData(title, message, error = isError)
    }

    /** [action] düğmeli bir açılır pencere gösterir; [persistent] varsayılan olarak true. */
    fun action(title: String, action: String, message: String? = null, persistent: Boolean = true, error: Boolean = false, onAction: () -> Unit) {
        current = PopupData(title, message, action = action, onAction = onAction, persistent = persistent, error = error)
    }

    internal fun set(data: PopupData?) {
        current = data
    }

    fun dismiss() {
        current = null
    }
}
