package `fun`.bririvik.meet

/** In-call chat message. */
data class ChatMessage(
    val id: String,
    val fromId: String,
    val name: String,
    val text: String,
    val ts: Long,
    val isLocal: Boolean = false,
)
