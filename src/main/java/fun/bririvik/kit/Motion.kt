/*
 * Wraps Compose's AnimatedContent into three transitions: a back-stack host, a plain swap between
 * sibling panels and a direction-aware tab swap. DoNavHost takes the top of nav.stack as its
 * target and nav.forward to pick the forward or backward transform. One Animatable holds the
 * gesture progress; the back handler writes it and the top entry's graphicsLayer reads it.
 * DoTabSwap works out its slide direction by comparing the old and new index.
 */
package `fun`.bririvik.kit

import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The room for the navigation stack — remember once at the top of the app,
 * navigate from anywhere below.
 */
@Composable
public fun <T : Any> rememberDoNavigator(start: T): DoNavigator<T> =
    remember { DoNavigator(start) }

/**
 * [content] for this back-stack, transitioned by [nav]'s direction.
 *
 * Predictive back follows the gesture: the system delivers its swipe-progress
 * events and the top screen tracks the finger — the current entry scales down
 * and rounds as it retreats, the screen beneath is the natural transition — and
 * a completed gesture commits via [DoNavigator.back] with the settle animating
 * the remaining distance. The cancel path animates back to rest.
 */
@Composable
public fun <T : Any> DoNavHost(
    nav: DoNavigator<T>,
    modifier: Modifier = Modifier,
    content: @Composable (T) -> Unit,
) {
    // Progress of the in-flight back gesture (0 = resting, →1 = fully back).
    val scope = rememberCoroutineScope()
    // Shared by the back handler, which writes it, and the top entry's drawing, which reads it, so
    // the entry redraws as the value changes.
    val dragProgress = remember { Animatable(0f) }

    // Enabled only while nav.canGoBack is true, so a gesture at the root of the stack is not
    // intercepted here.
    PredictiveBackHandler(enabled = nav.canGoBack) { events ->
        try {
            // Each event snaps rather than animates, so the scale follows the finger exactly;
            // collect returns only when the gesture is committed.
            events.collect { event ->
                dragProgress.snapTo(event.progress)
            }
            // Gesture completed → commit, then reset (the content animation
            // animates the remaining distance).
            nav.back()
            // After back() the new top entry would otherwise be drawn with the stale progress,
            // already shrunk and shifted.
            dragProgress.snapTo(0f)
        } catch (e: CancellationException) {
            // Gesture cancelled → animate back to rest.
            scope.launch { dragProgress.animateTo(0f, animationSpec = DoMotion.short()) }
            // The reset runs in the composition scope because this coroutine is being cancelled;
            // rethrowing keeps the cancellation going.
            throw e
        }
    }

    // contentKey compares entry ids, so a new entry with an existing id is not animated as a new
    // screen.
    AnimatedContent(
        targetState = nav.stack.last(),
        modifier = modifier.fillMaxSize().background(DoColors.background),
        transitionSpec = { if (nav.forward) DoMotion.forward() else DoMotion.backward() },
        label = "DoNavHost",
        contentKey = { it.id },
    ) { entry ->
        // Only the top entry follows the finger; the peeked screen beneath is
        // the content transition's own layer.
        val drag = if (entry.id == nav.stack.last().id) dragProgress.value else 0f
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Example: drag 0.5 gives scale 0.96, a shift of 3% of the width and 14dp
                    // corners; at drag 1 it gives 0.92, 6% and 28dp.
                    val scale = 1f - 0.08f * drag
                    scaleX = scale
                    scaleY = scale
                    translationX = size.width * 0.06f * drag
                }
                .clip(RoundedCornerShape((28 * drag).dp))
                .background(DoColors.background),
        ) { content(entry.screen) }
    }
}

/** Resting swap between sibling panels. */
@Composable
public fun <S> DoSwap(
    target: S,
    modifier: Modifier = Modifier,
    content: @Composable (S) -> Unit,
) {
    // With no contentKey, any change of target that is not equal to the old one runs
    // DoMotion.swap(), whichever way it goes.
    AnimatedContent(
        targetState = target,
        modifier = modifier,
        transitionSpec = { DoMotion.swap() },
        label = "DoSwap",
    ) { content(it) }
}

/**
 * Lateral movement along an ORDERED scope (tab by tab, day by day): direction
 * follows the index, and the direction is bound to the spatial axis — index N
 * starts to the positive-X side.
 */
@Composable
public fun DoTabSwap(
    tab: Int,
    modifier: Modifier = Modifier,
    content: @Composable (Int) -> Unit,
) {
    // initialState and targetState are the previous and new tab index, which is where the slide
    // direction comes from.
    AnimatedContent(
        targetState = tab,
        modifier = modifier,
        transitionSpec = { tabTransform(initialState, targetState) },
        label = "DoTabSwap",
    ) { content(it) }
}

// Slides a tenth of the width toward the side of the higher index, with a fade.
private fun AnimatedContentTransitionScope<Int>.tabTransform(from: Int, to: Int): ContentTransform {
    // Equal indices count as backward.
    val dir = if (to > from) 1 else -1
    val spec: FiniteAnimationSpec<IntOffset> = tween(
        durationMillis = DoMotion.Screen, easing = DoMotion.ease,
    )
    // Example: width 1000, tab 1 to 2: the new tab starts 100px to the right, the old one leaves
    // 100px to the left. The old tab's 220ms fade ends before the 340ms fade-in.
    return (
        slideInHorizontally(spec) { full -> dir * full / 10 } +
            fadeIn(tween(DoMotion.Screen, easing = DoMotion.ease), 0f)
        ) togetherWith (
        slideOutHorizontally(spec) { full -> -dir * full / 10 } +
            fadeOut(tween(DoMotion.Short, easing = DoMotion.ease), 0f)
        )
}
