/*
 * Counts taps on a hidden trigger and opens the server dialog by setting dialogOpen.
 */
package `fun`.bririvik.kit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Gizli sunucu diyaloğu: art arda dokunuşlarla açılır.
 */
object DoServer {
    var dialogOpen by mutableStateOf(false)
    private var lastTap = 0L
    private var taps = 0

    /** Dokunuşu say; aralar 1,5 sn'yi geçmeden 8 dokunuş olursa [dialogOpen] açılır. */
    fun tap(): Boolean {
        val now = System.currentTimeMillis()
        // A gap over 1500 ms restarts the count at 1. Taps at 0, 1000 and 2000 ms count 1, 2 and
        // 3, but a fourth tap at 4000 ms resets the count to 1.
        taps = if (now - lastTap > 1_500) 1 else taps + 1
        lastTap = now
        if (taps >= 8) {
            taps = 0
            dialogOpen = true
            return true
        }
        return false
    }
}
