/*
 * Fetches the meeting at the index and applies the key function to it; an out-of-range index
 * throws from the list.
 */
package `fun`.bririvik.meet

/** Maps a list index to the key of the scheduled meeting at that position. */
class ScheduledItemsKeyLambda(
    private val key: (ScheduledMeeting) -> Any,
    private val items: List<ScheduledMeeting>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
