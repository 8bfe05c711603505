/*
 * Fetches the participant at the index, then applies the content-type function, whose result may
 * be null.
 */
package `fun`.bririvik.meet

/** Maps a list index to the content type of the participant at that position. */
class VideoStageItemsContentTypeLambda(
    private val contentType: (Participant) -> Any?,
    private val items: List<Participant>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
