/*
 * Draws a bottom-sheet dictation panel. The panel has a dimmed scrim, a title row with an optional
 * engine switch, a pulsing microphone button, a scrolling transcript and cancel/add buttons. The
 * state holders it shows come in from outside, so the panel mostly reads state that begin, finish
 * and stopAll change, and it redraws when those values change. A tap on the mic starts capture
 * through begin. Cancel goes through stopAll, and add goes through finish, which receives the
 * result and dismiss callbacks.
 */
package `fun`.bririvik.kit

import android.content.Context
import android.media.MediaRecorder
import android.speech.SpeechRecognizer
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlin.math.PI
import kotlin.math.sin

/**
 * Apart from title, continuous, accent and the callbacks, every field is a state holder owned by
 * the caller. Content writes only engine and open itself and passes the other holders unchanged to
 * begin, stopAll and finish.
 */
internal class DoDictationContent(
    private val ask: ManagedActivityResultLauncher<String, Boolean>,
    private val context: Context,
    private val audioFile: File,
    private val continuous: Boolean,
    private val title: String,
    private val engine: MutableState<String>,
    private val listening: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val granted: MutableState<Boolean>,
    private val recorder: MutableState<MediaRecorder?>,
    private val status: MutableState<String>,
    private val recognizer: MutableState<SpeechRecognizer?>,
    private val level: MutableFloatState,
    private val open: MutableState<Boolean>,
    private val finalText: MutableState<String>,
    private val partial: MutableState<String>,
    private val breath: State<Float>,
    private val shown: State<Float>,
    private val accent: Color,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val view: View,
    private val onResult: (String) -> Unit,
) {
    @Composable
    fun Content() {
        // The scrim swallows taps so they don't reach the content behind it.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .clickable(remember { MutableInteractionSource() }, null) {},
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The navigation-bar and IME paddings come before the inner padding, so the panel's
            // content stays above the system bars and the on-screen keyboard.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(DoShapes.large)
                    .background(DoColors.panel)
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        title,
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // The engine switch appears only when a non-blank Gemini key is stored.
                    // Without a key, engine.value keeps whatever value it already had. The index
                    // mapping sends "gemini" to 1 and any other string to 0, so an unexpected
                    // value shows as the first option.
                    if (DoSpeech.geminiKey(context).isNotBlank()) {
                        DoSegmented(
                            listOf("Telefon", "Yapay zekâ"),
                            if (engine.value == "gemini") 1 else 0,
                            { i ->
                                engine.value = if (i == 1) "gemini" else "telefon"
                                // This runs after engine.value is assigned, so DoSpeech receives
                                // the newly chosen string, either "gemini" or "telefon".
                                DoSpeech.setEngine(context, engine.value)
                            },
                            Modifier.width(190.dp),
                        )
                    }
                }
                Box(
                    Modifier
                        .size(170.dp)
                        .clickable(remember { MutableInteractionSource() }, null) {
                            // This guard stops a second capture from starting while one is running
                            // or while a transcription is still pending. Repeated taps are simply
                            // ignored.
                            if (!listening.value && !busy.value)
                                begin(ask, granted, engine, context, audioFile, recorder, listening, status, recognizer, level, continuous, open, finalText, partial)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Canvas(Modifier.fillMaxSize()) {
                        val c = Offset(size.width / 2f, size.height / 2f)
                        // All sizes scale from base, which is 24% of the smaller canvas side. On a
                        // 170dp square canvas that is about 40.8dp in pixels.
                        val base = size.minDimension * 0.24f
                        val t = breath.value
                        // The sine over t is mapped from -1..1 into 0..1. For example, t = 0 gives
                        // 0.5, t = 0.25 gives 1 and t = 0.75 gives 0.
                        val pulse = (sin(t * 2f * PI).toFloat() + 1f) / 2f
                        // When not listening, s is forced to 0, so the rings fall back to their
                        // resting size and only the pulse moves them.
                        val s = if (listening.value) shown.value else 0f
                        // Three glow rings, growing with the input level and the breathing pulse.
                        for (i in 3 downTo 1) {
                            // Rings are drawn from i = 3 down to 1, so the largest and faintest
                            // ring is painted first. At s = 0 and pulse = 0, the i = 3 ring has
                            // alpha 0.06 and radius base × 1.231, and the i = 1 ring has alpha
                            // 0.16 and radius base × 1.077.
                            val glow = i.toFloat()
                            drawCircle(
                                accent.copy(alpha = 0.06f + (3 - i) * 0.05f + s * 0.08f),
                                radius = base * (1f + 0.22f * glow * (0.35f + s)) + 4f * pulse * glow,
                                center = c,
                            )
                        }
                        // The solid core has radius base × (1 + 0.22s + 0.03 × pulse). At rest (s
                        // = 0, pulse = 0) that equals base, which sits just inside the smallest
                        // ring.
                        drawCircle(
                            Brush.radialGradient(
                                listOf(accent, accent.copy(alpha = 0.75f)),
                                center = c,
                                radius = base * (1.1f + s * 0.25f),
                            ),
                            radius = base * (1f + s * 0.22f + pulse * 0.03f),
                            center = c,
                        )
                        // Spinning arc while a transcription is pending.
                        if (busy.value) {
                            // Each unit of breath adds 360 degrees to the start angle, so the
                            // 90-degree arc turns as the breathing value advances.
                            val start = breath.value * 360f
                            // The bounding box is 2.7 × base wide, which is exactly 2r. Its
                            // top-left corner is offset by r from the centre, so the arc is
                            // centred on the mic.
                            val r = base * 1.35f
                            drawArc(
                                DoColors.text,
                                startAngle = start,
                                sweepAngle = 90f,
                                useCenter = false,
                                topLeft = Offset(c.x - r, c.y - r),
                                size = Size(base * 2.7f, base * 2.7f),
                                style = Stroke(width = 3.dp.toPx())
                            )
                        }
                    }
                    MicGlyph(
                        Modifier.size(34.dp),
                        DoColors.onAccent,
                    )
                }
                Text(
                    status.value,
                    color = DoColors.muted,
                    style = MaterialTheme.typography.labelLarge,
                )
                // Final and partial text are joined so that words still being recognised appear
                // live. When both are blank, a hint chosen by engine is shown instead.
                val shownText = join(finalText.value, partial.value)
                    .ifBlank {
                        if (engine.value == "gemini") "Konuşmayı bitirince Ekle'ye dokun"
                        else "Konuşmaya başla, yazı burada akar"
                    }
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 60.dp, max = 220.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The colour check calls join again rather than using shownText, because
                    // shownText is never blank once ifBlank has substituted the hint. This keeps
                    // the hint in the muted colour.
                    Text(
                        shownText,
                        Modifier.fillMaxWidth(),
                        color = if (join(finalText.value, partial.value).isBlank()) DoColors.muted else DoColors.text,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium.copy(fontSize = 19.sp, lineHeight = 27.sp),
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    DoSecondaryButton(
                        "Vazgeç",
                        {
                            // open is cleared before stopAll runs and before onDismiss is called,
                            // so the panel is already marked closed while capture is stopped.
                            open.value = false
                            stopAll(recognizer, recorder, listening)
                            onDismiss()
                        },
                        Modifier.weight(1f),
                    )
                    // The button is disabled while busy and reads "Bekle" during that time. With
                    // the "gemini" engine it is enabled even when no text is shown yet. With any
                    // other engine it needs non-blank joined text before it becomes enabled.
                    DoButton(
                        if (busy.value) "Bekle" else "Ekle",
                        {
                            finish(scope, view, onResult, onDismiss, engine, recorder, recognizer, listening, busy, status, context, audioFile, finalText, partial, open)
                        },
                        Modifier.weight(1f),
                        !busy.value &&
                            (engine.value == "gemini" || join(finalText.value, partial.value).isNotBlank()),
                    )
                }
            }
        }
    }
}
