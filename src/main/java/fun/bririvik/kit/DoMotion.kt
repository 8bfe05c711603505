/*
 * Central motion specs for screen transitions: one easing curve, two durations and three
 * ContentTransform builders. Incoming fades run for Screen (340 ms) and outgoing fades for Short
 * (220 ms), so the old screen has faded before the new one settles. Forward slides the new screen
 * in from a quarter of its width on the right while the old one drifts left by a twelfth; on a
 * 1080 px wide container that is 270 px in and 90 px out. Backward mirrors these offsets, and swap
 * only fades with a 0.98 to 1.01 scale change.
 */
package `fun`.bririvik.kit

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.IntOffset

/**
 * Hareket sistemi — paketin tek kaynağı. Ekran geçişleri anlam taşır: ileri
 * bir adım daha derine iner, geri aynı adım çekilir, takas aynı düzlemde kalır.
 */
object DoMotion {

    // Hızlı başlayıp yumuşak duran eğri.
    val ease = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)

    // Kanonik süreler (ms): ekran geçişleri ve kısa geçişler.
    const val Screen = 340
    const val Short = 220

    /**
     * These are generic so the same duration and curve can drive any animated type, such as Float,
     * Dp or Color.
     */
    fun <T> screen(): FiniteAnimationSpec<T> = tween(Screen, easing = ease)
    fun <T> short(): FiniteAnimationSpec<T> = tween(Short, easing = ease)

    /** Yatay kaydırma için ortak tween. */
    private val slide = tween<IntOffset>(Screen, easing = ease)

    /** İleri — iç içe gözat (ayarlar → detay → alt detay): derine iner. */
    fun forward(): ContentTransform =
        slideInHorizontally(slide) { it / 4 } + fadeIn(tween(Screen, easing = ease)) togetherWith
            (slideOutHorizontally(slide) { -it / 12 } + fadeOut(tween(Short, easing = ease)))

    /** Geri — ileri'nin aynası. */
    fun backward(): ContentTransform =
        slideInHorizontally(slide) { -it / 12 } + fadeIn(tween(Screen, easing = ease)) togetherWith
            (slideOutHorizontally(slide) { it / 4 } + fadeOut(tween(Short, easing = ease)))

    /** Takas — aynı düzlemde solma ve hafif ölçekleme. */
    fun swap(): ContentTransform =
        (fadeIn(tween(Screen, easing = ease)) + scaleIn(tween(Screen, easing = ease), initialScale = 0.98f)) togetherWith
            (fadeOut(tween(Short, easing = ease)) + scaleOut(tween(Short, easing = ease), targetScale = 1.01f))
}
