package `fun`.bririvik.kit

import android.content.Context
import android.content.SharedPreferences
import android.os.UserManager
import androidx.compose.ui.graphics.Color
import java.util.Locale

/**
 * Yapılandırma noktası. [init] ile kurulur.
 *
 * Sunucu adresi ve diğer tercihler SharedPreferences'ta kalır.
 */
object DoKit {
    const val DEFAULT_SERVER = "https://download.example"

    private var prefs: SharedPreferences? = null

    /** Uygulama adı. */
    var appName: String = ""
        private set

    /** Güncelleme beslemesi dosya adı: `/updates/<feedName>.json`. */
    var feedName: String = ""
        private set

    val versionName: String get() = "4.0.1"

    /** Güncel sunucu adresi. Tercih yoksa varsayılana düşer. */
    var server: String
        get() = prefs?.getString("server", null)?.takeIf { it.isNotBlank() } ?: DEFAULT_SERVER
        set(value) {
            val v = value.trim().trimEnd('/')
            prefs?.edit()?.also { e ->
                if (v.isEmpty() || v == DEFAULT_SERVER) e.remove("server") else e.putString("server", v)
            }?.apply()
        }

    /** En fazla 8 aynalı güncelleme sunucusu; https olmayan adres sessizce elenir. */
    var mirrors: List<String>
        get() = prefs?.getString("mirrors", null)
            ?.split('\n')
            ?.map { it.trim() }
            ?.filter { it.startsWith("https://") }
            .orEmpty()
        set(value) {
            prefs?.edit()?.putString(
                "mirrors",
                value.map { it.trim().trimEnd('/') }
                    .filter { it.startsWith("https://") }
                    .distinct()
                    .take(8)
                    .joinToString("\n")
            )?.apply()
        }

    /** Sunucular sırasıyla: güncel sunucu, varsayılan, aynalar; tekrarlar elenir. */
    val servers: List<String>
        get() = listOf(server, DEFAULT_SERVER)
            .plus(mirrors)
            .map { it.trim().trimEnd('/') }
            .distinct()

    fun feedUrlFor(base: String): String =
        "${base.trim().trimEnd('/')}/updates/$feedName.json"

    /** Güncel sunucuya bağlı besleme adresi. */
    val feedUrl: String get() = feedUrlFor(server)

    /**
     * @param name  arayüzde gösterilecek ad
     * @param feed  yayın dosyasının adı; verilmezse [name] küçültülerek kullanılır
     */
    fun init(context: Context, name: String, feed: String = name.lowercase(Locale.ROOT)) {
        appName = name
        feedName = feed
        DoAi.init(context)
        if (prefs == null) {
            // Kilit ilk kez açılmadan önce cihaz korumalı depolama kullanılır.
            val appContext = context.applicationContext
            val unlocked = runCatching {
                val um = appContext.getSystemService(UserManager::class.java)
                um == null || um.isUserUnlocked
            }.getOrDefault(true)
            prefs = if (unlocked) {
                appContext.getSharedPreferences("dokit", Context.MODE_PRIVATE)
            } else {
                appContext.createDeviceProtectedStorageContext()
                    .getSharedPreferences("dokit", Context.MODE_PRIVATE)
            }
        }
        // Dokunsal geri bildirim varsayılan olarak açıktır.
        DoHaptics.enabled = prefs?.getBoolean("haptics", true) ?: true
        prefs?.getLong("accent", 0L)?.takeIf { it != 0L }?.let { DoColors.accent = Color(it.toULong()) }
    }

    fun setAccent(color: Color?) {
        DoColors.accent = color ?: DoColors.defaultAccent
        prefs?.edit()?.also { e ->
            if (color == null) e.remove("accent") else e.putLong("accent", color.value.toLong())
        }?.apply()
    }

    /** Sürüm kodu. */
    val versionCode: Int get() = 40001

    /** Dokunsal geri bildirim tercihini uygular ve kaydeder. */
    internal fun setHaptics(value: Boolean) {
        DoHaptics.enabled = value
        prefs?.edit()?.putBoolean("haptics", value)?.apply()
    }

    /** Son güncelleme denetiminin zamanı; yoksa 0. */
    internal var lastUpdateCheck: Long
        get() = prefs?.getLong("lastUpdateCheck", 0L) ?: 0L
        set(value) {
            prefs?.edit()?.putLong("lastUpdateCheck", value)?.apply()
        }
}
