/*
 * Binds one LanRoom to onJoinLan as a no-argument callback.
 */
package `fun`.bririvik.meet

internal class LanTabJoinAction(
    private val onJoinLan: (LanRoom) -> Unit,
    private val room: LanRoom,
) : () -> Unit {
    override fun invoke() = onJoinLan(room)
}
