/*
 * Maps a list index to the content type of the item found there.
 */
package `fun`.bririvik.meet

class VideoStageContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
