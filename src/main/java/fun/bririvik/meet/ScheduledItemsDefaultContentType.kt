/*
 * Returns null for any argument, and INSTANCE is the one shared object callers can pass around.
 */
package `fun`.bririvik.meet

/** Default content type for the scheduled meetings list: every item has none. */
class ScheduledItemsDefaultContentType : (Any?) -> Nothing? {
    companion object {
        val INSTANCE = ScheduledItemsDefaultContentType()
    }

    override fun invoke(scheduledMeeting: Any?): Nothing? = null
}
