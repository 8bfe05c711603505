/*
 * Immutable set of user settings: name, server and TURN credentials, join defaults, video quality
 * and background behaviour. Every field has a default, so MeetPrefs() alone gives a full starting
 * configuration.
 */
package `fun`.bririvik.meet

data class MeetPrefs(
    val displayName: String = "",
    val serverHost: String = DEFAULT_SERVER,
    val turnUrl: String = "",
    val turnUser: String = "",
    val turnPass: String = "",
    val joinMicMuted: Boolean = false,
    val joinCamOff: Boolean = false,
    val defaultQuality: VideoQuality = VideoQuality.MEDIUM,
    val keepInBackground: Boolean = true,
    val autoPip: Boolean = true,
    val audioOnlyDefault: Boolean = false,
    val proximityScreenOff: Boolean = true,
    val lanDiscovery: Boolean = true
) {
    companion object { const val DEFAULT_SERVER = "meet.example" }
}
