/*
 * Holds the discovery action, Hey Bririvik's expected package name and signing hash, and the helpers
 * that DoKomutSaglayici uses. heyBririvikMu accepts a caller only when its name matches and one of
 * its certificate SHA-256 digests equals HEY_IMZA. json turns a DoKomut list into the array
 * returned for "liste".
 */
package `fun`.bririvik.kit

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hey keşfi için paylaşılan sabitler, imza denetimi ve komut listesinin JSON biçimi.
 */
object DoKomutlar {
    /** Hey'in uygulamaları keşif için sorduğu eylem. */
    const val ACTION = "fun.bririvik.KOMUT"

    const val HEY_PAKET = "fun.bririvik.hey"

    /** Hey'in imza özeti (SHA-256, büyük harf hex). */
    const val HEY_IMZA = "71D987E68124B91C47C1F3FBD172CE4B3AB7F404C8F7C73125ED2B35B0683925"

    /** [paket]in imza özetleri: SHA-256, büyük harf hex. Hata olursa boş liste. */
    fun imza(context: Context, paket: String): List<String> = runCatching {
        val bilgi = context.packageManager.getPackageInfo(paket, PackageManager.GET_SIGNING_CERTIFICATES)
        val si = bilgi.signingInfo ?: return emptyList()
        // With several signers, the current APK signers are hashed; otherwise the whole rotation
        // history is hashed, so a package whose lineage includes the expected key still matches.
        val imzalar = if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
        imzalar?.map { s ->
            MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
                .joinToString("") { "%02X".format(it) }
        } ?: emptyList()
    }.getOrDefault(emptyList())

    /** [paket] Hey'in paketi mi ve Hey'in imzasıyla mı imzalı. */
    fun heyBririvikMu(context: Context, paket: String?): Boolean =
        paket != null && paket == HEY_PAKET && imza(context, paket).any { it == HEY_IMZA }

    /**
     * Each command becomes {ad, aciklama, parametreler}, and each parameter carries ad, tur,
     * aciklama, zorunlu and secenekler as an array, which is empty when there are no options.
     */
    fun json(liste: List<DoKomut>): String = JSONArray().apply {
        liste.forEach { k ->
            put(JSONObject().put("ad", k.ad).put("aciklama", k.aciklama).put("parametreler", JSONArray().apply {
                k.parametreler.forEach { p ->
                    put(JSONObject().put("ad", p.ad).put("tur", p.tur).put("aciklama", p.aciklama)
                        .put("zorunlu", p.zorunlu).put("secenekler", JSONArray(p.secenekler)))
                }
            }))
        }
    }.toString()
}
