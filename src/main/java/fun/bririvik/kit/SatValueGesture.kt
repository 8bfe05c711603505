/*
 * Maps a touch in the box to saturation along x and value along y, then passes them with hue to
 * emitColor. The first down and each later pressed move of the first pointer are consumed, so a
 * drag keeps updating until release.
 */
package `fun`.bririvik.kit

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.coerceIn

suspend fun PointerInputScope.satValueGesture(
    sat: MutableFloatState,
    value: MutableFloatState,
    onChange: (Color) -> Unit,
    hue: MutableFloatState,
) {
    awaitEachGesture {
        val down = awaitFirstDown()
        updateSatValue(sat, value, onChange, hue, down.position)
        down.consume()

        while (true) {
            val ev = awaitPointerEvent()
            val moved = ev.changes.firstOrNull()?.takeIf { it.pressed } ?: break
            updateSatValue(sat, value, onChange, hue, moved.position)
            moved.consume()
        }
    }
}

private fun AwaitPointerEventScope.updateSatValue(
    sat: MutableFloatState,
    value: MutableFloatState,
    onChange: (Color) -> Unit,
    hue: MutableFloatState,
    pos: Offset
) {
    // Dragging past the left or right edge pins saturation at 0 or 1.
    sat.floatValue = (pos.x / size.width).coerceIn(0f, 1f)
    // Яркость растёт снизу вверх
    value.floatValue = 1f - (pos.y / size.height).coerceIn(0f, 1f)
    emitColor(onChange, hue, sat, value)
}
