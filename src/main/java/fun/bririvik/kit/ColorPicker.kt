/*
 * Lets the user pick a color from a scrollable row of preset swatches, or from an inline HSV wheel
 * opened by a leading "+" slot. DoColorPicker holds only whether the wheel is open. The chosen
 * color belongs to the caller, which passes it in as color and receives every pick through
 * onChange. DoColorWheel keeps its own hue, saturation and value states, seeded from color when it
 * enters composition, and turns them back into an opaque color on each drag. Swatches are
 * identified and selected by their packed ARGB int rather than by Color equality.
 */
package `fun`.bririvik.kit

import android.view.HapticFeedbackConstants
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.fastAny
import androidx.compose.ui.util.fastForEach
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Preset palette shown after the “custom” slot. */
val DoPresetColors = listOf(
    Color(0xFFFFFFFF),
    Color(0xFFFF4D4D),
    Color(0xFFFF9F43),
    Color(0xFFFFE14D),
    Color(0xFF4DDB7A),
    Color(0xFF4DD9E0),
    Color(0xFF4D9DFF),
    Color(0xFFA66BFF),
    Color(0xFFFF6BB5),
)

/** Converts a [Color] to a `#RRGGBB` hex string (alpha dropped). */
fun Color.toHex(): String =
    "#%06X".format(toArgb() and 0xFFFFFF)

/**
 * A color picker: a horizontally scrollable row with a “custom” slot followed by [colors].
 * The custom slot toggles an inline [DoColorWheel].
 */
@Composable
fun DoColorPicker(
    color: Color,
    onChange: (Color) -> Unit,
    modifier: Modifier = Modifier,
    colors: List<Color> = DoPresetColors,
) {
    // The hosting View is captured here so each tap can request a CLOCK_TICK haptic through it.
    val view = LocalView.current
    // On first composition the wheel opens when color matches no entry of colors by ARGB, so a
    // custom #123456 starts with the wheel shown. Because remember has no keys, later changes to
    // color or colors do not re-evaluate this.
    val isCustomMode = remember {
        mutableStateOf(colors.none { it.toArgb() == color.toArgb() })
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The custom slot uses a String key, which cannot clash with the Int ARGB keys of the
            // swatches.
            item(key = "custom") {
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .border(1.dp, DoColors.line, CircleShape)
                        .clickable {
                            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                            // Toggling the wheel does not call onChange, so the current color
                            // stays as it is.
                            isCustomMode.value = !isCustomMode.value
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "+",
                        color = Color.Black,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }
            // Each swatch is keyed by its ARGB int, so colors must not hold two entries with the
            // same ARGB value, because LazyRow rejects duplicate keys.
            items(colors, key = { it.toArgb() }) { swatch ->
                val selected = !isCustomMode.value && swatch.toArgb() == color.toArgb()
                // A swatch shows its check only when the wheel is closed and its ARGB equals
                // color. While the wheel is open, no swatch is marked even if the wheel lands on a
                // preset value.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(swatch)
                        .border(1.dp, DoColors.line, CircleShape)
                        .clickable {
                            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                            // Closing the wheel before onChange means a preset tap leaves custom
                            // mode, and the swatch is checked once the caller passes the new color
                            // back.
                            isCustomMode.value = false
                            onChange(swatch)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    if (selected) {
                        // The mark turns black over light swatches. For 0xFFFF4D4D, luminance is
                        // 0.299·1 + 0.587·0.302 + 0.114·0.302 ≈ 0.51, which is above 0.5, so the
                        // check is black. The weights apply directly to the stored components.
                        Text(
                            text = "✓",
                            color = if (swatch.luminance() > 0.5f) Color.Black else Color.White,
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                }
            }
        }

        // AnimatedVisibility drops the wheel from composition after its exit finishes, so each
        // reopen builds a fresh DoColorWheel whose HSV state is reseeded from the color current at
        // that moment.
        AnimatedVisibility(
            visible = isCustomMode.value,
            enter = expandVertically(DoMotion.screen()) + fadeIn(DoMotion.screen()),
            exit = shrinkVertically(DoMotion.short()) + fadeOut(DoMotion.short()),
        ) {
            // The wheel reports through the same onChange as the swatches and leaves isCustomMode
            // untouched, so picks made on the wheel keep it open.
            DoColorWheel(color = color, onChange = onChange)
        }
    }
}

/**
 * An inline HSV color picker: a hue ring (drag to change hue) with a saturation/value square
 * inside it (drag to change saturation + value at the current hue), followed by a preview
 * swatch and a hex readout of [color].
 */
@Composable
fun DoColorWheel(
    color: Color,
    onChange: (Color) -> Unit,
    modifier: Modifier = Modifier,
) {
    // colorToHSV fills hue in [0, 360) and saturation and value in [0, 1]. This runs only once, so
    // a color passed in later does not move the knobs, although the preview row below still shows
    // it.
    val hsv = remember { FloatArray(3).also { android.graphics.Color.colorToHSV(color.toArgb(), it) } }
    val hue = remember { mutableFloatStateOf(hsv[0]) }
    val sat = remember { mutableFloatStateOf(hsv[1]) }
    val brightness = remember { mutableFloatStateOf(hsv[2]) }
    // Stepping 0..360 by 30 yields 13 stops, 0 through 360, so the sweep starts and ends on the
    // same red and the ring shows no seam at 3 o'clock.
    val hueStops = remember { (0..360 step 30).map { deg -> Color(android.graphics.Color.HSVToColor(floatArrayOf(deg.toFloat(), 1f, 1f))) } }

    // The gesture handlers outlive recompositions, so they reach the latest onChange through state.
    val latestOnChange = rememberUpdatedState(onChange)
    // Rebuilds an opaque color from the three current HSV states. Both drag handlers call it after
    // writing their own state, so each emitted color combines the latest hue with the latest
    // saturation and value.
    fun emit() {
        val values = floatArrayOf(hue.floatValue, sat.floatValue, brightness.floatValue)
        latestOnChange.value(Color(android.graphics.Color.HSVToColor(values)))
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Hue ring with the saturation/value square centered inside it, capped at 300dp wide.
        Box(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .fillMaxWidth()
                .aspectRatio(1f),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            // Starts as null until the first press is seen, then becomes true if
                            // that press landed on the ring and false otherwise. The decision is
                            // fixed for the rest of the gesture, so a drag that begins off the
                            // ring never changes hue, even if it later crosses the ring.
                            var isDragging: Boolean? = null
                            // Loops until an event arrives with no pointer pressed, which ends
                            // this gesture; awaitEachGesture then waits for the next one.
                            do {
                                val event = awaitPointerEvent()
                                val pressed = event.changes.fastAny { it.pressed }
                                if (pressed && isDragging == null) {
                                    val down = event.changes.first()
                                    val position = down.position
                                    val center = Offset(size.width / 2f, size.height / 2f)
                                    val dx = position.x - center.x
                                    val dy = position.y - center.y
                                    val radius = sqrt(dx * dx + dy * dy)
                                    val minDimension = minOf(size.width, size.height).toFloat()
                                    val stroke = minDimension * 0.12f
                                    // The hit band runs from the outer edge inward by one stroke
                                    // width, matching the drawn ring. For a 300px canvas the
                                    // stroke is 36px, so presses 114 to 150px from the center
                                    // start a hue drag.
                                    isDragging = radius in (minDimension / 2f - stroke)..(minDimension / 2f)
                                }
                                if (isDragging == true) {
                                    val position = event.changes.first().position
                                    val center = Offset(size.width / 2f, size.height / 2f)
                                    val dx = position.x - center.x
                                    val dy = position.y - center.y
                                    // In this y-down space atan2 grows clockwise from the +x axis,
                                    // the same direction the sweep gradient and the knob use.
                                    // Adding 360 before % 360 maps [-180, 180] onto [0, 360), so a
                                    // touch straight above the center gives -90 + 360 = 270.
                                    hue.floatValue = (Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat() + 360f) % 360f
                                    emit()
                                    // Consuming every change stops enclosing scroll or gesture
                                    // handlers from also reacting to the drag.
                                    event.changes.fastForEach { it.consume() }
                                }
                            } while (pressed)
                        }
                    },
            ) {
                val stroke = size.minDimension * 0.12f
                // The ring is stroked half a stroke inside the edge, so its outer border touches
                // the canvas edge and its inner border sits one full stroke in.
                val radius = size.minDimension / 2f - stroke / 2f
                drawCircle(
                    brush = Brush.sweepGradient(hueStops, center),
                    radius = radius,
                    center = center,
                    style = Stroke(width = stroke),
                )

                // The knob sits on the ring's center line at the hue angle, using the same
                // clockwise convention as the drag handler, so it follows the finger.
                val hueRad = Math.toRadians(hue.floatValue.toDouble())
                val knob = Offset(
                    center.x + (radius * cos(hueRad)).toFloat(),
                    center.y + (radius * sin(hueRad)).toFloat(),
                )
                val knobColor = Color(android.graphics.Color.HSVToColor(floatArrayOf(hue.floatValue, 1f, 1f)))
                // A radius of 0.42 strokes gives a knob 0.84 strokes wide, narrower than the band.
                // It is filled with the fully saturated hue and then outlined in 3dp white.
                val knobR = stroke * 0.42f
                drawCircle(color = knobColor, radius = knobR, center = knob)
                drawCircle(color = Color.White, radius = knobR, center = knob, style = Stroke(width = 3.dp.toPx()))
            }

            // SV square: saturation ramps left→right with the chosen hue, value bottom→top.
            val hueColor = Color(android.graphics.Color.HSVToColor(floatArrayOf(hue.floatValue, 1f, 1f)))
            val squareFraction = 0.56f // ~56% fits inside the ring's inner hole
            // The square is painted with hueColor, which is computed during composition from the
            // hue state, so a hue drag repaints the square. Its own handler writes only sat and
            // brightness.
            Canvas(
                modifier = Modifier
                    .fillMaxWidth(squareFraction)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(14.dp))
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            do {
                                val event = awaitPointerEvent()
                                // This is true while any pointer is pressed, wherever that pointer
                                // is. A drag that leaves the square keeps updating, with clamped
                                // values, until release.
                                val pressed = event.changes.fastAny { it.pressed }
                                if (pressed) {
                                    val position = event.changes.first().position
                                    // Both axes are divided by the square's pixel size and
                                    // clamped. A press at (0.25w, 0.75h) gives saturation 0.25 and
                                    // value 1 − 0.75 = 0.25, and any point past an edge pins to 0
                                    // or 1.
                                    sat.floatValue = (position.x / size.width).coerceIn(0f, 1f)
                                    brightness.floatValue = (1f - position.y / size.height).coerceIn(0f, 1f)
                                    emit()
                                    event.changes.fastForEach { it.consume() }
                                }
                            } while (pressed)
                        }
                    },
            ) {
                // Layer a transparent→black (value) fade over a left→right white→hue (saturation) ramp.
                drawRect(brush = Brush.horizontalGradient(listOf(Color.White, hueColor)), size = Size(size.width, size.height))
                // The transparent-to-black fade over the white-to-hue ramp makes the top edge run
                // from white to the hue and the whole bottom edge black, matching value 1 at the
                // top and 0 at the bottom.
                drawRect(brush = Brush.verticalGradient(listOf(Color.Transparent, Color.Black)), size = Size(size.width, size.height))

                // Inverts the drag mapping so the knob lands where the pointer set saturation and
                // value. The y term uses 1 − value because value rises upward.
                val squareKnob = Offset(
                    sat.floatValue * size.width,
                    (1f - brightness.floatValue) * size.height,
                )
                drawCircle(color = Color.White, radius = 10.dp.toPx(), center = squareKnob, style = Stroke(width = 3.dp.toPx()))
                // A thin translucent black ring just outside the white one keeps the knob visible
                // over the white top-left corner.
                drawCircle(color = Color.Black.copy(alpha = 0.35f), radius = 12.dp.toPx(), center = squareKnob, style = Stroke(width = 1.dp.toPx()))
            }
        }

        // Chosen color: preview swatch + hex readout.
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Previews the color argument, not the wheel's internal state, so it changes only when
            // the caller passes the emitted color back.
            Box(
                modifier = Modifier
                    .size(56.dp, 32.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(color)
                    .border(1.dp, DoColors.line, RoundedCornerShape(10.dp)),
            )
            // toHex masks off alpha, so Color(0x80FF9F43) reads #FF9F43.
            Text(
                text = color.toHex(),
                style = MaterialTheme.typography.titleSmall,
            )
        }
    }
}
