/*
 * When invoked, passes the held participant's id to onPin.
 */
package `fun`.bririvik.meet

class PinnedTileAction(
    private val onPin: (String) -> Unit,
    private val participant: Participant,
) : () -> Unit {
    override fun invoke() {
        onPin(participant.id)
    }
}
