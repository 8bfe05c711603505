package `fun`.bririvik.meet

/** A room found on the local network. */
data class LanRoom(
    val code: String,
    val host: String,
    val port: Int,
    val title: String = "",
    val discoveredAt: Long = System.currentTimeMillis(),
)
