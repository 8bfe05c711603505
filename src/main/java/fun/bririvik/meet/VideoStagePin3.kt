/*
 * When invoked, passes the held participant's id to onPin.
 */
package `fun`.bririvik.meet

class VideoStagePin3(
    private val `$onPin`: Function1<String, Unit>,
    private val `$p`: Participant,
) : () -> Unit {
    override fun invoke() {
        this.`$onPin`(this.`$p`.id)
    }
}
