/*
 * Maps a list index to the key function's result for the entry at that index; an index outside
 * items throws.
 */
package `fun`.bririvik.meet

/** Dizindeki öğenin anahtarını [key] ile üretir. */
class HistoryTabItemKey(
    private val key: (RoomHistoryEntry) -> Any,
    private val items: List<RoomHistoryEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
