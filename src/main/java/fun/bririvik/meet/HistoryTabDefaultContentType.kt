/*
 * Supplies a null content type for every history entry.
 */
package `fun`.bririvik.meet

/** Varsayılan contentType: her öğe için null. */
object HistoryTabDefaultContentType : (RoomHistoryEntry) -> Any? {
    override fun invoke(item: RoomHistoryEntry): Any? = null
}
