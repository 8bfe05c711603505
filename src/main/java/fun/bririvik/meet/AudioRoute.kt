/*
 * Audio output routes, each paired with a human-readable label string.
 */
package `fun`.bririvik.meet

enum class AudioRoute(val label: String) {
    SPEAKER("Hoparlör"),
    EARPIECE("Ahize"),
    BLUETOOTH("Bluetooth"),
    WIRED("Kulaklık")
}
