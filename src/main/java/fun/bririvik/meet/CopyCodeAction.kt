/*
 * A no-argument action that copies the entry's room code to the clipboard under a fixed label.
 */
package `fun`.bririvik.meet

import android.content.Context

private class CopyCodeAction(
    private val context: Context,
    private val entry: RoomHistoryEntry,
) : () -> Unit {
    override fun invoke() = copyToClipboard(context, "Oda kodu", entry.code)
}
