/*
 * Immutable snapshot of one participant; the defaults describe a newly joined remote participant
 * with mic and camera on.
 */
package `fun`.bririvik.meet

data class Participant(
    val id: String,
    val name: String,
    val micEnabled: Boolean = true,
    val camEnabled: Boolean = true,
    val screenSharing: Boolean = false,
    val handRaised: Boolean = false,
    val speaking: Boolean = false,
    /** Yalnız sesli katılım. */
    val audioOnly: Boolean = false,
    val isLocal: Boolean = false,
    val isHost: Boolean = false,
    val joinedAt: Long = System.currentTimeMillis(),
)
