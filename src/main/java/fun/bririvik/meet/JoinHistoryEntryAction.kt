/*
 * Wraps a history entry and its join callback as a no-argument action.
 */
package `fun`.bririvik.meet

private class JoinHistoryEntryAction(
    private val onJoin: (RoomHistoryEntry) -> Unit,
    private val entry: RoomHistoryEntry,
) : () -> Unit {
    override fun invoke() = onJoin(entry)
}
