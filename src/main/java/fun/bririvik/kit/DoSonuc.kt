/*
 * Carries a tool's output text, with an error flag and an optional Intent for the caller to open.
 */
package `fun`.bririvik.kit

import android.content.Intent

/** Araç çıktısı. */
class DoSonuc(val metin: String, val hata: Boolean = false, val ac: Intent? = null) {
    companion object {
        fun ok(metin: String, ac: Intent? = null) = DoSonuc(metin, false, ac)
        /**
         * Error results never carry an Intent.
         */
        fun hata(metin: String) = DoSonuc(metin, true)
    }
}
