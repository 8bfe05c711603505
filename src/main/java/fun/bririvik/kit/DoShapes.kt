/*
 * Defines three shared rounded-corner shapes, with corner radii growing from Small (13dp) to Large
 * (22dp).
 */
package `fun`.bririvik.kit

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Kabuk şekilleri tokeni. */
object DoShapes {
    val Small = RoundedCornerShape(13.dp)
    val Medium = RoundedCornerShape(15.dp)
    val Large = RoundedCornerShape(22.dp)
}
