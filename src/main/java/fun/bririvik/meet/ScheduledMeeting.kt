package `fun`.bririvik.meet

data class ScheduledMeeting(
    val id: String,
    val title: String,
    val code: String,
    val scheduledAt: Long,
    val note: String = "",
    val reminderEnabled: Boolean = true
)
