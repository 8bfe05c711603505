/*
 * The kit's dark palette. accent is state, so DoKit.setAccent and the colour picker recolour the
 * UI at once; a colour that callers read under two names keeps one value.
 */
package `fun`.bririvik.kit

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

object DoColors {
    val defaultAccent = Color(0xFF4C8DF6)
    var accent by mutableStateOf(defaultAccent)
    val onAccent = Color(0xFFFFFFFF)
    val background = Color(0xFF101216)
    val panel = Color(0xFF181B21)
    val raised = Color(0xFF23272F)
    val line = Color(0xFF2E333D)
    val text = Color(0xFFECEEF2)
    val muted = Color(0xFF9AA1AD)
    val error = Color(0xFFE5484D)
    val errorSoft = Color(0xFFFF8A8E)
    val surface get() = raised
}

/** Koyu adaçayı yeşili: seçili durum işaretleri. */
val DoSageDeep = Color(0xFF3F7D5C)

object DoType {
    val Body: TextStyle get() = DoTypography.bodyMedium
    val Caption: TextStyle get() = DoTypography.bodySmall
}

/** The haptics setting (DoKit keeps it) and the ticks played through the touched View. */
object DoHaptics {
    var enabled = true

    fun tap(view: View) = play(view, HapticFeedbackConstants.CLOCK_TICK)
    fun notice(view: View) = play(view, HapticFeedbackConstants.KEYBOARD_TAP)
    fun confirm(view: View) = play(view, HapticFeedbackConstants.CONFIRM)

    private fun play(view: View, type: Int) {
        if (enabled) view.performHapticFeedback(type)
    }
}
