package `fun`.bririvik.meet

import java.security.SecureRandom

/**
 * Oda kodu üretimi ve doğrulama.
 * Format: {3 harf}-{4 hane}-{3 harf}  örn: axv-4817-qmp
 */
object RoomCode {
    private val rng = SecureRandom()
    private const val letters = "abcdefghjkmnpqrstuvwxyz"
    private const val digits = "23456789" // 0,1,ambiguous yok
    private val validRegex = Regex("^[a-z0-9]{3,8}(-[a-z0-9]{2,8})*$")

    private fun generatePart(alphabet: String, len: Int): String {
        val sb = StringBuilder(len)
        repeat(len) { sb.append(alphabet[rng.nextInt(alphabet.length)]) }
        return sb.toString()
    }

    fun generate(): String =
        "${generatePart(letters, 3)}-${generatePart(digits, 4)}-${generatePart(letters, 3)}"

    fun normalize(raw: String): String {
        val trimmed = raw.trim().lowercase()
        // Türkçe karakter → ASCII önce (URL path güvenli)
        val asciiSafe = trimmed
            .replace("ç", "c")
            .replace("ğ", "g")
            .replace("ı", "i")
            .replace("ö", "o")
            .replace("ş", "s")
            .replace("ü", "u")
        // yalnızca a-z,0-9,-,_ bırak
        return asciiSafe
            .replace(Regex("[^a-z0-9\\-_]"), "")
            .replace(Regex("_+"), "-")
            .trim('-', '_')
            .take(32)
    }

    fun isValid(raw: String): Boolean {
        val n = normalize(raw)
        return n.length >= 3 && validRegex.matches(n)
    }

    /**
     * Serbest metinden oda kodu çıkar.
     * - Düz kod: `abc-1234-xyz`
     * - Paylaşım metni: `Kod: abc-1234-xyz`
     * - Bağlantı: `…/api/meet/?oda=abc-1234-xyz` veya `…/meet/?oda=…`
     */
    fun extractFromInput(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return ""

        Regex("""[?&]oda=([^&\s"'<>#]+)""")
            .find(trimmed)
            ?.groupValues
            ?.get(1)
            ?.let { return normalize(it) }

        Regex("""Kod:\s*([A-Za-z0-9]+(?:-[A-Za-z0-9]+)*)""", RegexOption.IGNORE_CASE)
            .find(trimmed)
            ?.groupValues
            ?.get(1)
            ?.let { return normalize(it) }

        Regex("""\b([a-z0-9]{3,8}-[a-z0-9]{2,8}-[a-z0-9]{2,8})\b""")
            .find(trimmed)
            ?.groupValues
            ?.get(1)
            ?.let { return normalize(it) }

        return normalize(trimmed)
    }

    fun shareUrl(serverHost: String, code: String): String {
        val clean = serverHost.trim().removePrefix("https://").removePrefix("http://").trimEnd('/')
            .ifEmpty { "calls.example" }
        return if (clean.equals("relay.example", ignoreCase = true)) {
            "https://$clean/api/meet/?oda=${normalize(code)}"
        } else {
            "https://$clean/${normalize(code)}"
        }
    }

    /**
     * WebSocket URL.
     * `relay.example` → `wss://relay.example/api/meet/ws/<kod>`
     * Yerel IP:port → `ws://<host>/ws/<kod>`
     */
    fun wsUrl(serverHost: String, code: String): String {
        val cleanRaw = serverHost.trim().trimEnd('/')
        val n = normalize(code)
        val isHosted = cleanRaw.equals("relay.example", ignoreCase = true) ||
            cleanRaw.equals("http://relay.example", ignoreCase = true) ||
            cleanRaw.equals("https://relay.example", ignoreCase = true)

        return when {
            cleanRaw.startsWith("ws://") || cleanRaw.startsWith("wss://") ->
                "$cleanRaw/ws/$n"
            isHosted && cleanRaw.startsWith("http://") ->
                "ws://${cleanRaw.removePrefix("http://")}/api/meet/ws/$n"
            isHosted -> "wss://relay.example/api/meet/ws/$n"
            cleanRaw.startsWith("http://") ->
                "ws://${cleanRaw.removePrefix("http://")}/ws/$n"
            cleanRaw.startsWith("https://") ->
                "wss://${cleanRaw.removePrefix("https://")}/ws/$n"
            cleanRaw.isEmpty() -> "ws://localhost:8765/ws/$n"
            else -> "ws://$cleanRaw/ws/$n"
        }
    }

    fun formatDuration(seconds: Long): String {
        val s = seconds.coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%02d:%02d".format(m, sec)
    }
}
