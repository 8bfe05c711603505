/*
 * Returns null for any item, so all participants share one content type.
 */
package `fun`.bririvik.meet

/** Default content type for the video stage list: every item has none. */
class VideoStageItemsDefaultContentType : (Any?) -> Nothing? {
    companion object {
        val INSTANCE = VideoStageItemsDefaultContentType()
    }

    override fun invoke(item: Any?): Nothing? = null
}
