package `fun`.bririvik.meet

/** Yakın geçmiş — başka cihaz/hesap bilgisi tutulmaz. */
data class RoomHistoryEntry(
    val code: String,
    val title: String = "",
    val lastJoinedAt: Long = System.currentTimeMillis(),
    val durationSec: Long = 0L,
    val peakPeers: Int = 1,
    val pinned: Boolean = false,
    val isLan: Boolean = false,
    val lanHost: String = "",
    val lanPort: Int = 0
)
