/*
 * Call connection states; the label appears in the call notification title.
 */
package `fun`.bririvik.meet

enum class ConnectionStatus(val label: String) {
    IDLE("Hazır"),
    CONNECTING("Bağlanıyor…"),
    WAITING("Onay bekleniyor…"),
    CONNECTED("Bağlı"),
    RECONNECTING("Yeniden bağlanıyor…"),
    ENDED("Sonlandı"),
}
