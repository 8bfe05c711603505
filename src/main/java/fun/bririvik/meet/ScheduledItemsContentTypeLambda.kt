/*
 * Fetches the meeting at the index, then applies the content-type function; the result may be
 * null, as ScheduledItemsDefaultContentType returns.
 */
package `fun`.bririvik.meet

/** Maps a list index to the content type of the scheduled meeting at that position. */
class ScheduledItemsContentTypeLambda(
    private val contentType: (ScheduledMeeting) -> Any?,
    private val items: List<ScheduledMeeting>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
