package `fun`.bririvik.kit

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Ortak Gemini anahtarını Do ailesi içinde bir kez girmek için yerel
 * paylaşım. Alıcı, gönderenin aileden olduğunu PendingIntent'in
 * oluşturucu paketinden doğrular.
 */
object DoKeyShare {
    const val ACTION = "fun.bririvik.kit.GEMINI_KEY"
    const val REQUEST = "fun.bririvik.kit.GEMINI_KEY_REQUEST"

    /** Gönderen olarak kabul edilen paketler. */
    val family: List<String> = listOf(
        "book", "browser", "calc", "calendar", "clicker", "clock", "", "dowatch", "down", "file", "",
        "flash", "gallery", "", "music", "note", "paint", "pass", "read", "rec", "scan", "sense", "share",
        "speed", "tools", "", "walk", "mail", "learn", "money", "home", ""
    ).map { "fun.bririvik.$it" }

    /** Anahtarın gönderildiği ve talep edildiği paketler. */
    val packages: List<String> = listOf(
        "note", "rec", "calendar", "",
        "scan", "", "gallery", "file", "mail", "learn", "money", "home", "read"
    ).map { "fun.bririvik.$it" }

    private fun auth(c: Context): PendingIntent? {
        val i = Intent("fun.bririvik.kit.AUTH").setPackage(c.packageName)
        return PendingIntent.getBroadcast(c, 7341, i, PendingIntent.FLAG_IMMUTABLE)
    }

    private fun intent(action: String, pkg: String, c: Context): Intent =
        Intent(action).setPackage(pkg)
            .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            .putExtra("auth", auth(c))

    fun send(c: Context, key: String, only: String? = null) {
        (only?.let { listOf(it) } ?: packages).filter { it != c.packageName }.forEach { pkg ->
            runCatching {
                c.sendBroadcast(intent(ACTION, pkg, c).putExtra("key", key))
            }
        }
    }

    fun sendConfig(c: Context, cfg: AiConfig, only: String? = null) {
        (only?.let { listOf(it) } ?: packages).filter { it != c.packageName }.forEach { pkg ->
            runCatching {
                c.sendBroadcast(
                    intent(ACTION, pkg, c)
                        .putExtra("", cfg.json().toString())
                        .putExtra("key", cfg.key(AiProvider.Gemini))
                )
            }
        }
    }

    fun requestIfMissing(c: Context) {
        if (c.packageName !in packages || DoAi.ready(c)) return
        packages.filter { it != c.packageName }.forEach { pkg ->
            runCatching {
                c.sendBroadcast(intent(REQUEST, pkg, c))
            }
        }
    }

    internal fun sender(i: Intent, self: String): String? {
        val token = i.getParcelableExtra<PendingIntent>("auth") ?: return null
        val pkg = token.creatorPackage ?: return null
        return pkg.takeIf { it in family && it != self }
    }
}
