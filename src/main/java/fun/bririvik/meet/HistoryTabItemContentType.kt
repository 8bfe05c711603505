/*
 * Maps a list index to the content-type function's result for the entry at that index; an index
 * outside items throws.
 */
package `fun`.bririvik.meet

/** Dizindeki öğenin içerik türünü [contentType] ile üretir. */
class HistoryTabItemContentType(
    private val contentType: (RoomHistoryEntry) -> Any?,
    private val items: List<RoomHistoryEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
