/*
 * Fetches the participant at the index and applies the key function; an out-of-range index throws.
 */
package `fun`.bririvik.meet

/** Maps a list index to the key of the participant at that position. */
class VideoStageItemsKeyLambda(
    private val key: (Participant) -> Any,
    private val items: List<Participant>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
