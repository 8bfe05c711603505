/*
 * Defines three shared rounded-corner shapes, with corner radii growing from small (13dp) to large
 * (22dp).
 */
package `fun`.bririvik.kit

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Kabuk şekilleri tokeni. */
object DoShapes {
    val small = RoundedCornerShape(13.dp)
    val medium = RoundedCornerShape(15.dp)
    val large = RoundedCornerShape(22.dp)
}
