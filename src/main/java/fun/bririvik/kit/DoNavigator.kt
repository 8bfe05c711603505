/*
 * Keeps the back stack as a Compose snapshot list, so reading current or screens inside a
 * composable recomposes when the stack changes. Each operation sets forward before it mutates the
 * stack, recording the direction of the latest change.
 */
package `fun`.bririvik.kit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Ekran yığını üzerinde gezinme; [forward] son geçişin yönünü tutar.
 */
class DoNavigator<T : Any>(start: T) {
    /**
     * The start entry takes id 0, so pushed entries begin at 1 and ids never repeat within one
     * navigator.
     */
    private var nextId = 1L
    internal var forward by mutableStateOf(true)

    /** Yığın kaydı — aynı ekran iki kez bulunsa bile her kaydın ayrı kimliği var. */
    internal data class Entry<T>(val id: Long, val screen: T)
    internal val stack = mutableStateListOf(Entry(0L, start))

    fun go(screen: T) { forward = true; stack.add(Entry(nextId++, screen)) }

    /** Geri dönülebildiyse true, yığında tek ekran kaldıysa false. */
    fun back(): Boolean {
        // The root entry is never removed, so current and replace always find a last element.
        if (stack.size <= 1) return false
        forward = false
        stack.removeAt(stack.lastIndex)
        return true
    }

    /** Yığını boşaltıp tek ekranla yeniden başlar. */
    fun reset(screen: T) { forward = false; stack.clear(); stack.add(Entry(nextId++, screen)) }

    /** Üstteki ekranı değiştirir; geri yığını büyümez. */
    fun replace(screen: T) { forward = true; stack[stack.lastIndex] = Entry(nextId++, screen) }

    val current: T get() = stack.last().screen
    val canGoBack: Boolean get() = stack.size > 1
    /** Tüm ekranlar, dipten üste. */
    val screens: List<T> get() = stack.map { it.screen }
}
