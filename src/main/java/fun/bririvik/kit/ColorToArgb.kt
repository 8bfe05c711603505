/*
 * Color helpers for swatch keys and check-mark contrast.
 */
package `fun`.bririvik.kit

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/** Key for the swatch items: the color's ARGB value. */
internal val colorToArgb: (Color) -> Int = { it.toArgb() }

/**
 * The weights sum to 1, so white gives 1.0 and black 0.
 */
internal fun Color.luminance(): Float =
    0.299f * red + 0.587f * green + 0.114f * blue
