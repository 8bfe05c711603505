/*
 * Exposes an app's commands to Hey Bririvik through ContentProvider.call, while the data methods only
 * return null or zero. Each call first checks the calling package with DoKomutlar.heyBririvikMu. The
 * "liste" method returns the list serialized by DoKomutlar.json. The "calistir" method finds a
 * command by name and packs its DoSonuc into a Bundle. Subclasses supply only komutlar(), which is
 * called again on every request.
 */
package `fun`.bririvik.kit

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import org.json.JSONObject

/**
 * Hey Bririvik'un komut API'si. Uygulama bu sağlayıcıyı genişletip [komutlar]ı verir;
 * Hey "liste" ile komutları JSON olarak alır, "calistir" ile birini çalıştırır.
 * Çağrıyı yalnızca Hey Bririvik (paket adı + imza) yapabilir.
 */
abstract class DoKomutSaglayici : ContentProvider() {

    /** Bu uygulamanın komutları. */
    abstract fun komutlar(): List<DoKomut>

    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val ctx = context ?: return null
        // If callingPackage is null, heyBririvikMu returns false, so the caller gets a
        // SecurityException rather than a null result.
        if (!DoKomutlar.heyBririvikMu(ctx, callingPackage)) {
            throw SecurityException("DoKomut: yalnızca Hey Bririvik çağırabilir")
        }
        return when (method) {
            "liste" -> Bundle().apply { putString("json", DoKomutlar.json(komutlar())) }
            "calistir" -> {
                val komut = komutlar().firstOrNull { it.ad == arg }
                // A missing "args" extra becomes "{}". A JSON parse error or any exception from
                // calistir is caught by runCatching and turned into an error result, and an
                // unknown name falls through to the "no such command" error.
                val sonuc = komut?.let { runCatching { it.calistir(ctx, JSONObject(extras?.getString("args") ?: "{}")) } }
                    ?.getOrElse { DoSonuc.hata("Komut çalışmadı: ${it.message ?: it.javaClass.simpleName}") }
                    ?: DoSonuc.hata("Böyle bir komut yok: $arg")
                Bundle().apply {
                    putString("metin", sonuc.metin)
                    putBoolean("hata", sonuc.hata)
                    // The optional intent is flattened to an intent: URI string so it fits in the
                    // Bundle; the "ac" key is absent when there is none.
                    sonuc.ac?.let { putString("ac", it.toUri(Intent.URI_INTENT_SCHEME)) }
                }
            }
            else -> null
        }
    }

    // Veri işlemleri desteklenmez; her şey call üzerinden yürür.
    final override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null
    final override fun getType(uri: Uri): String? = null
    final override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    final override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    final override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
