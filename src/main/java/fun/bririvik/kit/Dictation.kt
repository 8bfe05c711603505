/*
 * Dictation: DoDictation holds the panel's state and shows DoDictationContent; begin, finish and
 * stopAll run the capture. The phone engine uses SpeechRecognizer; the "gemini" engine records
 * with MediaRecorder and hands the audio to DoSpeech for transcription through DoAi.
 */
package `fun`.bririvik.kit

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

@Composable
fun DoDictation(title: String = "Sesle yaz", continuous: Boolean = false, onDismiss: () -> Unit, onResult: (String) -> Unit) {
    val context = LocalContext.current
    val granted = remember { mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted.value = it }
    val open = remember { mutableStateOf(true) }
    val level = remember { mutableFloatStateOf(0f) }
    val breath = rememberInfiniteTransition(label = "dictation").animateFloat(0f, 1f, infiniteRepeatable(tween(2400, easing = LinearEasing), RepeatMode.Restart), label = "breath")
    val listening = remember { mutableStateOf(false) }
    val shown = animateFloatAsState(level.floatValue, label = "level")
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        DoDictationContent(
            ask, context, remember { File(context.cacheDir, "dikte.m4a") }, continuous, title,
            remember { mutableStateOf(DoSpeech.engine(context)) }, listening, remember { mutableStateOf(false) }, granted,
            remember { mutableStateOf<MediaRecorder?>(null) }, remember { mutableStateOf("Mikrofona dokun") },
            remember { mutableStateOf<SpeechRecognizer?>(null) }, level, open, remember { mutableStateOf("") },
            remember { mutableStateOf("") }, breath, shown, DoColors.accent, onDismiss, rememberCoroutineScope(), LocalView.current, onResult,
        ).Content()
    }
}

/** Joins two pieces of transcript with one space, leaving out blank ones. */
internal fun join(a: String, b: String): String = listOf(a.trim(), b.trim()).filter { it.isNotEmpty() }.joinToString(" ")

@Composable
internal fun MicGlyph(modifier: Modifier, color: Color) {
    Icon(Icons.Rounded.Mic, null, modifier, tint = color)
}

internal fun begin(
    ask: ManagedActivityResultLauncher<String, Boolean>, granted: MutableState<Boolean>, engine: MutableState<String>,
    context: Context, audioFile: File, recorder: MutableState<MediaRecorder?>, listening: MutableState<Boolean>,
    status: MutableState<String>, recognizer: MutableState<SpeechRecognizer?>, level: MutableFloatState,
    continuous: Boolean, open: MutableState<Boolean>, finalText: MutableState<String>, partial: MutableState<String>,
) {
    if (!granted.value) { ask.launch(Manifest.permission.RECORD_AUDIO); return }
    if (engine.value == "gemini") {
        runCatching {
            recorder.value = MediaRecorder(context).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(audioFile.absolutePath)
                prepare()
                start()
            }
            listening.value = true
            status.value = "Dinliyorum…"
        }.onFailure { status.value = "Mikrofon açılamadı" }
        return
    }
    val sr = SpeechRecognizer.createSpeechRecognizer(context)
    recognizer.value = sr
    sr.setRecognitionListener(object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) { status.value = "Dinliyorum…" }
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) { level.floatValue = (rmsdB / 10f).coerceIn(0f, 1f) }
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() { level.floatValue = 0f }
        override fun onError(error: Int) { listening.value = false; status.value = "Anlaşılamadı" }
        override fun onResults(results: Bundle?) {
            finalText.value = join(finalText.value, results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty())
            partial.value = ""
            listening.value = false
            // Continuous dictation listens again while the panel stays open.
            if (continuous && open.value) begin(ask, granted, engine, context, audioFile, recorder, listening, status, recognizer, level, continuous, open, finalText, partial)
        }
        override fun onPartialResults(partialResults: Bundle?) {
            partial.value = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
        }
        override fun onEvent(eventType: Int, params: Bundle?) {}
    })
    sr.startListening(
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true),
    )
    listening.value = true
}

internal fun stopAll(recognizer: MutableState<SpeechRecognizer?>, recorder: MutableState<MediaRecorder?>, listening: MutableState<Boolean>) {
    recognizer.value?.let { runCatching { it.destroy() } }
    recognizer.value = null
    recorder.value?.let { runCatching { it.stop() }; it.release() }
    recorder.value = null
    listening.value = false
}

internal fun finish(
    scope: CoroutineScope, view: View, onResult: (String) -> Unit, onDismiss: () -> Unit, engine: MutableState<String>,
    recorder: MutableState<MediaRecorder?>, recognizer: MutableState<SpeechRecognizer?>, listening: MutableState<Boolean>,
    busy: MutableState<Boolean>, status: MutableState<String>, context: Context, audioFile: File,
    finalText: MutableState<String>, partial: MutableState<String>, open: MutableState<Boolean>,
) {
    stopAll(recognizer, recorder, listening)
    if (engine.value != "gemini") {
        DoHaptics.confirm(view)
        open.value = false
        onResult(join(finalText.value, partial.value))
        onDismiss()
        return
    }
    busy.value = true
    status.value = "Yazıya dökülüyor…"
    scope.launch {
        val text = withContext(Dispatchers.IO) { runCatching { DoSpeech.gemini(DoSpeech.geminiKey(context), audioFile) } }
        busy.value = false
        text.onSuccess {
            DoHaptics.confirm(view)
            open.value = false
            onResult(join(finalText.value, it))
            onDismiss()
        }.onFailure { status.value = "Yazıya dökülemedi" }
    }
}
