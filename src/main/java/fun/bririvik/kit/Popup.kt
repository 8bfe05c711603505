/*
 * Shows the popup currently held by DoPopup as a card that slides in from the top, and also mounts
 * DoServerDialog. DoPopupHost reads DoPopup.current and keeps the last non-null value, so the exit
 * animation still has content to draw. It schedules auto-dismissal and a vibration for each new
 * popup id, then passes the data to PopupCard. PopupCard keeps a drag offset per popup id; the
 * offset moves and fades the card, and on release it decides between DoPopup.dismiss() and
 * springing back.
 */
package `fun`.bririvik.kit

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Notificaciones flotantes: deslizan desde arriba, vibran al aparecer
 * ([DoHaptics]), se cierran solas a los pocos segundos y se descartan
 * deslizándolas hacia arriba con el dedo.
 *
 * Muestra el popup actual de [DoPopup].
 */
@Composable
fun DoPopupHost(modifier: Modifier = Modifier) {
    // El diálogo del servidor también se monta desde acá.
    DoServerDialog()

    val current = DoPopup.current
    val localView = LocalView.current

    // Último popup visible: la animación de salida necesita el contenido
    // viejo aunque `current` ya sea null.
    val lastShown = remember { mutableStateOf<PopupData?>(null) }
    // This writes state during composition, and only when the value is non-null, so after current
    // turns null lastShown keeps the old popup until the next one arrives.
    if (current != null) lastShown.value = current

    // The effect is keyed on id and persistent, so a new popup, or a change in persistent, cancels
    // the pending delay and starts a new one. A change only to progress or action does not restart
    // the timer.
    LaunchedEffect(current?.id, current?.persistent) {
        val c = current ?: return@LaunchedEffect
        // Persistent popups and popups with progress never close on their own; they stay until
        // something else calls DoPopup.dismiss().
        if (c.persistent || c.progress != null) return@LaunchedEffect
        // Con acción se lee un poco más antes de cerrarse.
        delay(if (c.action != null) 4500L else 2800L)
        // Defensivo: sólo cerramos el mismo que programamos.
        if (DoPopup.current?.id == c.id) DoPopup.dismiss()
    }
    // Vibración acompaña la aparición (no en cada recomposición).
    LaunchedEffect(current?.id) {
        // Because this is keyed on id only, updating the same popup does not vibrate again, and
        // progress popups never vibrate.
        if (current != null && current.progress == null) DoHaptics.notice(localView)
    }

    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The enter and exit offset is minus one and a half times the card height: a 100 px card
        // starts 150 px above its resting place.
        AnimatedVisibility(
            visible = current != null,
            enter = slideInVertically(tween(450, easing = DoMotion.ease)) { -it * 3 / 2 } +
                fadeIn(tween(250)),
            exit = slideOutVertically(tween(320, easing = DoMotion.ease)) { -it * 3 / 2 } +
                fadeOut(tween(250)),
        ) {
            // While lastShown is still null nothing is drawn, even when the content lambda runs.
            val shown = lastShown.value ?: return@AnimatedVisibility
            PopupCard(shown)
        }
    }
}

@Composable
private fun PopupCard(data: PopupData) {
    // Desplazamiento vertical del gesto: 0 en reposo, negativo al
    // arrastrar hacia arriba (cerrar), positivo si se tira para abajo
    // (se dibuja atenuado, como goma).
    val offsetY = remember(data.id) { Animatable(0f) }
    // The draggable callback is not a suspend function, so snapTo has to be launched in this
    // scope.
    val scope = rememberCoroutineScope()
    val localView = LocalView.current

    Surface(
        shape = RoundedCornerShape(22.dp),
        color = DoColors.panel,
        border = BorderStroke(1.dp, DoColors.line),
        modifier = Modifier
            .statusBarsPadding()
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .widthIn(max = 560.dp)
            .fillMaxWidth()
            .graphicsLayer {
                // Upward drag moves the card one to one, while downward drag is scaled by 0.2: an
                // offset of 50 draws at 10 px and one of -50 draws at -50 px.
                translationY = offsetY.value.coerceAtMost(0f) + offsetY.value.coerceAtLeast(0f) * 0.2f
                // Only upward drag fades the card. At offset -200 the alpha is 1 - 0.5 = 0.5, and
                // the clamp keeps it at 0.4 or above from -240 on. Any downward offset leaves the
                // alpha at 1.
                alpha = 1f + (offsetY.value / 400f).coerceIn(-0.6f, 0f)
            }
            .draggable(
                orientation = Orientation.Vertical,
                state = rememberDraggableState { delta ->
                    scope.launch {
                        // Raw deltas are added without limits; all damping happens in
                        // graphicsLayer.
                        offsetY.snapTo(offsetY.value + delta)
                    }
                },
                onDragStopped = { velocity ->
                    if (offsetY.value < -60f || velocity < -900f) {
                        // This runs when the card is held more than 60 px up or flung upward
                        // faster than 900 px/s. The exit animation then starts from the current
                        // offset.
                        DoPopup.dismiss()
                    } else {
                        // onDragStopped is a suspend lambda, so the spring back to 0 runs inline.
                        offsetY.animateTo(0f, DoMotion.short())
                    }
                },
            )
            .shadow(18.dp, RoundedCornerShape(22.dp))
            .semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // weight(1f) gives the text the width the action button leaves, and the button
                // keeps its own size.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = data.title,
                        color = if (data.error) DoColors.error else DoColors.text,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The message is optional, and long text is cut to three lines.
                    data.message?.let {
                        Text(it, color = DoColors.muted, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                }
                // The button appears only when both the label and the callback exist. Tapping it
                // does not dismiss the popup.
                if (data.action != null && data.onAction != null) {
                    Surface(
                        onClick = {
                            DoHaptics.tap(localView)
                            data.onAction.invoke()
                        },
                        shape = RoundedCornerShape(12.dp),
                        color = DoColors.accent,
                        contentColor = DoColors.onAccent,
                    ) {
                        // data.action is a smart-cast here because the null check above covers it.
                        Text(
                            data.action,
                            Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
            // Progreso determinado, acotado a [0, 1].
            data.progress?.let { progress ->
                LinearProgressIndicator(
                    progress = { progress.coerceIn(0f, 1f) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp),
                    color = DoColors.accent,
                    trackColor = DoColors.raised,
                    strokeCap = StrokeCap.Round,
                    gapSize = 0.dp,
                    drawStopIndicator = {},
                )
            }
        }
    }
}
