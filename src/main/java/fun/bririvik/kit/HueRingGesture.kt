/*
 * Turns touches on a circular ring into a hue angle in degrees. Each gesture's first touch is
 * ignored unless it lands beyond 70% of the radius. Otherwise that touch and each later pressed
 * move of the first pointer set hue from the angle around the centre, then pass hue, sat and value
 * to emitColor.
 */
package `fun`.bririvik.kit

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min

suspend fun PointerInputScope.hueRingGesture(
    hue: MutableFloatState,
    onChange: (Color) -> Unit,
    sat: MutableFloatState,
    value: MutableFloatState
) {
    awaitEachGesture {
        val down = awaitFirstDown()
        val center = Offset(size.width / 2f, size.height / 2f)
        // Radius of the largest circle that fits the box, e.g. 300x200 gives 100.
        val outerR =  min(size.width, size.height)/2f

        if (!isOnRing(center, outerR, down.position)) return@awaitEachGesture

        updateHue(center, hue, onChange, sat, value, down.position)
        down.consume()
        while (true) {
            val ev = awaitPointerEvent()
            // The loop ends when the first change is released or absent, so only the first pointer
            // drives the drag.
            val moved = ev.changes.firstOrNull()?.takeIf { it.pressed } ?: break
            updateHue(center, hue, onChange, sat, value, moved.position)
            moved.consume()
        }
    }
}

/** Касание засчитывается только на кольце: дальше 70% радиуса от центра */
private fun isOnRing(center: Offset, radius: Float, position: Offset): Boolean =
    hypot(position.x - center.x, position.y - center.y) > radius * 0.7f

private fun updateHue(
    center: Offset,
    hue: MutableFloatState,
    onChange: (Color) -> Unit,
    sat: MutableFloatState,
    value: MutableFloatState,
    position: Offset
) {
    // atan2 returns -180..180 with y growing downward, so adding 360 and taking the remainder maps
    // it to 0..360; e.g. a point straight above the centre gives -90, stored as 270.
    hue.floatValue = (Math.toDegrees(
        atan2((position.y - center.y).toDouble(), (position.x - center.x).toDouble())
    ).toFloat() + 360f) % 360f
    emitColor(onChange, hue, sat, value)
}
