package `fun`.bririvik.kit

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess

/**
 * Her Do uygulamasının çökme yakalayıcısı.
 *
 * [install] varsayılan yakalanmamış istisna işleyicisini kurar:
 *
 *  1. İstisnayı yakalar.
 *  2. Dökümü uygulama belleğine (`son-hata.txt`) yazar.
 *  3. Dökümü gösteren [CrashActivity] ekranını yeni bir görevde açar.
 *  4. Bu adımlardan biri hata verirse önceki işleyiciye düşülür.
 *
 * Ardından süreç sonlandırılır.
 */
object DoCrash {

    const val FILE = "son-hata.txt"

    fun install(context: Context) {
        val appContext = context.applicationContext
        // Robolectric birim testlerinde kurulmaz.
        if (Build.FINGERPRINT == "robolectric") return
        // Çökme ekranının kendi sürecinde kurulmaz.
        if (processName(appContext).endsWith(":crash")) return

        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, failure ->
            try {
                val trace = buildString {
                    append(runCatching { appContext.packageManager.getApplicationLabel(appContext.applicationInfo).toString() }
                        .getOrDefault(appContext.packageName))
                    append("")
                    append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                    append(" · Android ").append(Build.VERSION.RELEASE)
                    append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
                    append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
                    append("")
                    append(thread.name).append("\n\n")
                    append(Log.getStackTraceString(failure))
                }
                File(appContext.filesDir, FILE).writeText(trace)
                // CrashActivity runs in its own :crash process, so it outlives this one.
                appContext.startActivity(
                    Intent(appContext, CrashActivity::class.java)
                        .putExtra("trace", trace)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
            } catch (_: Throwable) {
                previous?.uncaughtException(thread, failure)
            }
            Process.killProcess(Process.myPid())
            exitProcess(10)
        }
    }

    private fun processName(c: Context): String = Application.getProcessName()
}
