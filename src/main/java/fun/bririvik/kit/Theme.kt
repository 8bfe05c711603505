/*
 * Builds the app's dark Material 3 look and a small set of shared Compose building blocks on top
 * of it. DoTheme installs a color scheme derived from DoColors, shapes that mix DoShapes with two
 * fixed radii, and the Inter-based DoTypography, then makes DoColors.text the default content
 * color inside it. Panel, the headers and the buttons read DoColors and DoShapes directly rather
 * than through MaterialTheme. Their text styles come from MaterialTheme.typography, so they get
 * these Inter sizes only when drawn inside DoTheme. Each of the three clickable controls calls
 * DoHaptics.tap with the current view before the caller's onClick.
 */
package `fun`.bririvik.kit

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `fun`.bririvik.meet.R

/**
 * Maps four weights to bundled font resources. A style asking for another weight with this family
 * is matched by Compose to the closest of these four faces.
 */
val Inter = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
)

/**
 * Swaps only the family, so a Material default style keeps its size, weight, spacing and line
 * height.
 */
private fun TextStyle.inter(): TextStyle = copy(fontFamily = Inter)

/**
 * Starts from the default Typography so the three display styles keep Material's metrics in Inter.
 * Every other tier is rebuilt from a bare TextStyle with tighter, negative tracking. For example,
 * headlineLarge is 29sp bold with -1.2sp spacing on a 34sp line. Body styles set no weight, so
 * they render with the regular Inter face.
 */
val DoTypography = Typography().let { base ->
    Typography(
        displayLarge = base.displayLarge.inter(),
        displayMedium = base.displayMedium.inter(),
        displaySmall = base.displaySmall.inter(),
        headlineLarge = TextStyle(fontSize = 29.sp, fontWeight = FontWeight.Bold, fontFamily = Inter, letterSpacing = (-1.2).sp, lineHeight = 34.sp),
        headlineMedium = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.SemiBold, fontFamily = Inter, letterSpacing = (-0.8).sp, lineHeight = 31.sp),
        headlineSmall = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.SemiBold, fontFamily = Inter, letterSpacing = (-0.6).sp, lineHeight = 29.sp),
        titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = Inter, letterSpacing = (-0.3).sp, lineHeight = 25.sp),
        titleMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = Inter, letterSpacing = (-0.1).sp, lineHeight = 22.sp),
        titleSmall = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = Inter, lineHeight = 20.sp),
        bodyLarge = TextStyle(fontSize = 16.sp, fontFamily = Inter, lineHeight = 22.sp),
        bodyMedium = TextStyle(fontSize = 15.sp, fontFamily = Inter, lineHeight = 21.sp),
        bodySmall = TextStyle(fontSize = 13.sp, fontFamily = Inter, lineHeight = 18.sp),
        labelLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Inter, lineHeight = 20.sp),
        labelMedium = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = Inter, lineHeight = 17.sp),
        labelSmall = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = Inter, lineHeight = 16.sp),
    )
}

/**
 * Collapses the Material roles onto a few DoColors values. Primary, secondary and tertiary all
 * share the accent, and all their containers use raised. A transparent surfaceTint keeps
 * Material's tonal elevation from tinting surfaces. DoColors is read on every call, so calling
 * again after it changes yields a new scheme.
 */
fun doColorScheme(): ColorScheme = darkColorScheme(
    primary = DoColors.accent,
    onPrimary = DoColors.onAccent,
    primaryContainer = DoColors.raised,
    onPrimaryContainer = DoColors.text,
    inversePrimary = DoColors.onAccent,
    secondary = DoColors.accent,
    onSecondary = DoColors.onAccent,
    secondaryContainer = DoColors.raised,
    onSecondaryContainer = DoColors.text,
    tertiary = DoColors.accent,
    onTertiary = DoColors.onAccent,
    tertiaryContainer = DoColors.raised,
    onTertiaryContainer = DoColors.text,
    background = DoColors.background,
    onBackground = DoColors.text,
    surface = DoColors.panel,
    onSurface = DoColors.text,
    surfaceVariant = DoColors.raised,
    onSurfaceVariant = DoColors.muted,
    surfaceTint = Color.Transparent,
    inverseSurface = DoColors.text,
    inverseOnSurface = DoColors.background,
    error = DoColors.error,
    onError = DoColors.onAccent,
    errorContainer = DoColors.raised,
    onErrorContainer = DoColors.error,
    outline = DoColors.line,
    outlineVariant = DoColors.line,
    scrim = Color.Black,
    surfaceBright = DoColors.raised,
    surfaceContainer = DoColors.panel,
    surfaceContainerHigh = DoColors.raised,
    surfaceContainerHighest = DoColors.raised,
    surfaceContainerLow = DoColors.panel,
    surfaceContainerLowest = DoColors.background,
    surfaceDim = DoColors.background,
)

/**
 * The remember key is only DoColors.accent, so a change to another DoColors field alone keeps the
 * cached scheme until the accent also changes.
 */
@Composable
fun DoTheme(content: @Composable () -> Unit) {
    // The scheme is rebuilt whenever the accent color changes.
    val colorScheme = remember(DoColors.accent) { doColorScheme() }
    // extraSmall (9dp) and extraLarge (26dp) are fixed here, while the middle three shapes come
    // from DoShapes. Content is wrapped so that Text and Icon without an explicit color pick up
    // DoColors.text.
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = Shapes(
            extraSmall = RoundedCornerShape(9.dp),
            small = DoShapes.small,
            medium = DoShapes.medium,
            large = DoShapes.large,
            extraLarge = RoundedCornerShape(26.dp),
        ),
        typography = DoTypography,
        content = {
            CompositionLocalProvider(LocalContentColor provides DoColors.text, content = content)
        },
    )
}

/**
 * Draws a full-width card with the large shape, the panel fill and a 1dp line border. Children
 * stack in a Column with contentPadding inside the border. gap is a plain Int turned into dp, so the
 * default 14 means 14dp between children. fillMaxWidth comes after the caller's modifier, so a
 * width the caller sets there still bounds the panel.
 */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(18.dp),
    gap: Int = 14,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = DoShapes.large,
        color = DoColors.panel,
        border = BorderStroke(1.dp, DoColors.line),
    ) {
        Column(
            modifier = Modifier.padding(contentPadding),
            verticalArrangement = Arrangement.spacedBy(gap.dp),
            content = content,
        )
    }
}

/**
 * The title slot takes weight(1f), so the actions keep their natural width and a long title is cut
 * with an ellipsis. Because the Text sits inside that weighted Box, its modifier covers only the
 * text itself, not the whole remaining width.
 */
@Composable
fun DoHeader(
    title: String,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                modifier = Modifier.doServerTaps(),
                style = MaterialTheme.typography.headlineLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = actions,
        )
    }
}

/**
 * Uses the same 6dp/14dp vertical padding as DoHeader, so screens with either header line up the
 * same way. The row holds a back icon button, a 12dp gap, then the weighted title in the smaller
 * headlineSmall style, with actions on the right.
 */
@Composable
fun DoBackHeader(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DoIconButton(
            icon = Icons.AutoMirrored.Rounded.ArrowBack,
            description = "Geri",
            onClick = onBack,
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = title,
            style = MaterialTheme.typography.headlineSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = actions,
        )
    }
}

/**
 * Renders a 44dp square tap target. Clipping before background keeps the fill and the click ripple
 * inside the small shape, and the border is drawn with that same shape. When disabled, clickable
 * ignores taps, so neither the haptic nor onClick runs; only the icon tint changes to muted, and
 * the fill stays as it is.
 */
@Composable
fun DoIconButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = DoColors.text,
) {
    val view = LocalView.current
    Box(
        modifier = modifier
            .size(44.dp)
            .clip(DoShapes.small)
            .background(DoColors.panel)
            .border(1.dp, DoColors.line, DoShapes.small)
            .clickable(enabled = enabled) {
                DoHaptics.tap(view)
                onClick()
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, description, tint = if (enabled) tint else DoColors.muted, modifier = Modifier.size(21.dp))
    }
}

/**
 * Uses the accent-filled primary style. Material's Button skips onClick when enabled is false, so
 * the haptic fires only for real presses. Disabled, it shows raised with muted content. The
 * content padding is 18dp across and 13dp down.
 */
@Composable
fun DoButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
) {
    val view = LocalView.current
    Button(
        onClick = {
            DoHaptics.tap(view)
            onClick()
        },
        enabled = enabled,
        modifier = modifier,
        shape = DoShapes.medium,
        colors = ButtonDefaults.buttonColors(
            containerColor = DoColors.accent,
            contentColor = DoColors.onAccent,
            disabledContainerColor = DoColors.raised,
            disabledContentColor = DoColors.muted,
        ),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 13.dp),
    ) {
        ButtonContent(text, leadingIcon)
    }
}

/**
 * Shares DoButton's layout and haptics, but the container is raised in both states. A disabled
 * secondary button therefore differs only by its muted content color. textColor lets a caller tint
 * the label, for example with an error color.
 */
@Composable
fun DoSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    textColor: Color = DoColors.text,
) {
    val view = LocalView.current
    Button(
        onClick = {
            DoHaptics.tap(view)
            onClick()
        },
        enabled = enabled,
        modifier = modifier,
        shape = DoShapes.medium,
        colors = ButtonDefaults.buttonColors(
            containerColor = DoColors.raised,
            contentColor = textColor,
            disabledContainerColor = DoColors.raised,
            disabledContentColor = DoColors.muted,
        ),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 13.dp),
    ) {
        ButtonContent(text, icon)
    }
}

// Optional leading icon followed by a single-line label.
@Composable
private fun ButtonContent(text: String, icon: ImageVector?) {
    // Called from inside Button's row content, so the icon, spacer and text are laid out side by
    // side. With no icon, only the text is emitted and no gap is added. A null contentDescription
    // leaves the icon out of accessibility, and the label supplies the text.
    if (icon != null) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(19.dp))
        Spacer(Modifier.width(8.dp))
    }
    // The label is kept to one line and ellipsized, so a narrow button never grows taller.
    // labelLarge is 15sp semibold under DoTheme.
    Text(text, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
