/*
 * Sends a title and text as a plain-text ACTION_SEND, preferring the note app and falling back to
 * the system chooser.
 */
package `fun`.bririvik.kit

import android.content.Context
import android.content.Intent

/**
 * Başka bir uygulamaya metin yollama: Android'in kendi ACTION_SEND mekanizması.
 */
object DoSend {
    const val NOTE = "fun.bririvik.note"

    fun installed(c: Context, pkg: String): Boolean =
        runCatching { c.packageManager.getPackageInfo(pkg, 0); true }.getOrDefault(false)

    /**
     * Başlığı ve metni nota yolla. Not uygulaması kuruluysa önce doğrudan ona dener;
     * olmazsa seçici açılır.
     */
    fun toNote(c: Context, title: String, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, text)
        // If the package is missing or startActivity throws, control falls to the chooser.
        // NEW_TASK is added because c may not be an Activity.
        if (installed(c, NOTE) && runCatching {
                c.startActivity(Intent(send).setPackage(NOTE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.isSuccess) return
        c.startActivity(Intent.createChooser(send, "Paylaş").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
