package `fun`.bririvik.meet

/**
 * зӯүеҫ…дёӯзҡ„и®ҝе®ўдҝЎжҒҜ
 */
data class WaitingGuest(
    val id: String,
    val name: String,
    val joinedAt: Long = System.currentTimeMillis()
)
