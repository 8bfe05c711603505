/*
 * A no-argument action that toggles the pin of the entry's room code in MeetStore.
 */
package `fun`.bririvik.meet

private class TogglePinAction(
    private val entry: RoomHistoryEntry,
) : () -> Unit {
    override fun invoke() = MeetStore.togglePin(entry.code)
}
