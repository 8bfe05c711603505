package `fun`.bririvik.meet

/** Bir katılımcının gönderdiği emoji tepkisi. */
data class ReactionEvent(
    val id: String,
    val fromId: String,
    val name: String,
    val emoji: String,
    val ts: Long = System.currentTimeMillis(),
)
