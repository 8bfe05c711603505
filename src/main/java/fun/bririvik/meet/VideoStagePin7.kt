/*
 * Invoking it calls onPin with the held participant's id.
 */
package `fun`.bririvik.meet

class VideoStagePin7(
    private val onPin: (String) -> Unit,
    private val participant: Participant,
) : () -> Unit {
    override fun invoke() {
        onPin(participant.id)
    }
}
