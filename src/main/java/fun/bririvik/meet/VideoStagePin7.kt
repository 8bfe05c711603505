/*
 * Invoking it calls onPin with the held participant's id.
 */
package `fun`.bririvik.meet

class VideoStagePin7(
    private val `$onPin`: Function1<String, Unit>,
    private val `$p`: Participant,
) : () -> Unit {
    override fun invoke() {
        this.`$onPin`(this.`$p`.id)
    }
}
