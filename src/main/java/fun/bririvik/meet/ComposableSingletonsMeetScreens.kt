/*
 * Holds prebuilt composable lambdas that screens can pass as content slots instead of building a
 * new lambda on every recomposition. Each field is created once, when the object is first used,
 * through composableLambdaInstance with its own fixed integer key and the flag false, and none of
 * them reads outer variables. Most fields are single tinted icons for buttons. The rest are a
 * close-chat card, a banner with an empty dismiss action, and a loading label. Text is in Turkish;
 * icon descriptions are what accessibility services read aloud.
 */
package `fun`.bririvik.meet

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import `fun`.bririvik.kit.DoColors
import `fun`.bririvik.kit.DoType

/**
 * The slots are grouped in one object so each lambda instance is shared by every caller rather
 * than allocated per call site.
 */
internal object `ComposableSingletons$MeetScreensKt` {
    internal val lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(816345287, false) @Composable {
            // A 28 dp rounded surface with tonal elevation 8 dp is what separates this card from
            // the background behind it.
            Surface(
                color = DoColors.surface,
                shape = RoundedCornerShape(28.dp),
                tonalElevation = 8.dp,
            ) {
                // SpaceBetween together with the weighted column keeps the circle pinned to the
                // right edge, whatever the length of the text.
                Row(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // weight(1f) gives the column all width left after the circle, and the end
                    // padding keeps a 16 dp gap so long captions wrap before reaching it.
                    Column(
                        modifier = Modifier.weight(1f).padding(end = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Title reads "close chat"; the caption below warns in errorSoft that it
                        // is deleted permanently for all participants.
                        Text(
                            text = "Sohbeti kapat",
                            style = DoType.Body,
                            color = DoColors.text,
                            fontWeight = FontWeight.Medium,
                        )
                        Text(
                            text = "Tüm katılımcılar için kalıcı olarak silinecek",
                            style = DoType.Caption,
                            color = DoColors.errorSoft,
                        )
                    }
                    // The fill uses error at 20% alpha and the border uses it at 40%, so the ring
                    // is darker than the disc it surrounds.
                    Surface(
                        color = DoColors.error.copy(alpha = 0.2f),
                        contentColor = DoColors.errorSoft,
                        shape = CircleShape,
                        border =
                            BorderStroke(
                                1.dp,
                                DoColors.error.copy(alpha = 0.4f),
                            ),
                    ) {
                        // The surface wraps to the spacer, so the circle is exactly 36 dp across
                        // and holds no icon.
                        Spacer(modifier = Modifier.size(36.dp))
                    }
                }
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Clear ("Temizle") icon in the muted tint; lambda_6 draws the same icon but has a different
     * key, so each call site keeps its own group.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1527934353, false) @Composable {
            Icon(Icons.Rounded.Close, contentDescription = "Temizle", tint = DoColors.muted)
        } as Function2<Composer, Int, Unit>

    /**
     * Paste icon, also present under another key as lambda_7.
     */
    internal val lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1379020760, false) @Composable {
            Icon(Icons.Rounded.ContentPaste, contentDescription = "Yapıştır", tint = DoColors.muted)
        } as Function2<Composer, Int, Unit>

    /**
     * 18 dp is smaller than the 24 dp Material icon default, which suits these copy and rename
     * actions to compact rows.
     */
    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(1334638870, false) @Composable {
        Icon(Icons.Rounded.ContentCopy, contentDescription = "Kopyala", modifier = Modifier.size(18.dp), tint = DoColors.muted)
    } as Function2<Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(-1953647179, false) @Composable {
        Icon(Icons.Rounded.Edit, contentDescription = "Adlandır", modifier = Modifier.size(18.dp), tint = DoColors.muted)
    } as Function2<Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(-946965932, false) @Composable {
        Icon(Icons.Rounded.Close, contentDescription = "Temizle", tint = DoColors.muted)
    } as Function2<Composer, Int, Unit>

    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(-884660397, false) @Composable {
        Icon(Icons.Rounded.ContentPaste, contentDescription = "Yapıştır", tint = DoColors.muted)
    } as Function2<Composer, Int, Unit>

    internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(-1653859972, false) @Composable {
        Icon(Icons.Rounded.ContentCopy, contentDescription = "Kopyala", modifier = Modifier.size(18.dp), tint = DoColors.muted)
    } as Function2<Composer, Int, Unit>

    internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(751522102, false) @Composable {
        Icon(Icons.Rounded.Edit, contentDescription = "Adlandır", modifier = Modifier.size(18.dp), tint = DoColors.muted)
    } as Function2<Composer, Int, Unit>

    /**
     * Shows the banner with an onDismiss that does nothing, so tapping dismiss leaves it in place.
     */
    internal val lambda_10: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1266006483, false) @Composable {
            OnDeviceBanner(onDismiss = {})
        } as Function2<Composer, Int, Unit>

    /**
     * Takes an AnimatedVisibilityScope so it can serve as AnimatedVisibility content; the scope is
     * ignored and only the muted label is drawn.
     */
    internal val lambda_11: Function3<AnimatedVisibilityScope, Composer, Int, Unit> =
        composableLambdaInstance(1921796359, false) @Composable { _: AnimatedVisibilityScope ->
            Text(
                text = "ModelsLoading",
                style = DoType.Body,
                color = DoColors.muted,
            )
        } as Function3<AnimatedVisibilityScope, Composer, Int, Unit>

    /**
     * The send icon is the only one tinted with accent rather than muted, which marks it as the
     * primary action.
     */
    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(-68084481, false) @Composable {
        Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = "Gönder", tint = DoColors.accent)
    } as Function2<Composer, Int, Unit>

    /**
     * Remove ("Çıkar") uses the error tint at 18 dp, which matches the destructive styling of the
     * close-chat card.
     */
    internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(628793746, false) @Composable {
        Icon(Icons.AutoMirrored.Rounded.Logout, contentDescription = "Çıkar", modifier = Modifier.size(18.dp), tint = DoColors.error)
    } as Function2<Composer, Int, Unit>
}
