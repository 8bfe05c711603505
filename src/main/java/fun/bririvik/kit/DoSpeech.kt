/*
 * Stores the user's speech-input engine choice and routes Gemini transcription and prompting
 * through the DoAi generator. The engine choice lives in a private preference file. The Gemini key
 * lives in DoAi's config, so geminiKey and setGeminiKey read and write DoAi, not local
 * preferences. engine falls back to the phone recognizer whenever DoAi is not ready.
 */
package `fun`.bririvik.kit

import android.content.Context
import android.content.SharedPreferences
import android.speech.SpeechRecognizer
import java.io.File
import java.io.IOException
import org.json.JSONException

/**
 * Sesli girdi — iki motor (kullanıcı seçer):
 *  • telefon = cihaz konuşma tanıyıcısı
 *  • gemini  = üreteç (DoAi) üzerinden transkripsiyon
 */
object DoSpeech {
    /**
     * The shown code reads and writes only the "motor" key here.
     */
    private fun p(c: Context): SharedPreferences =
        c.getSharedPreferences("dokit_ses", Context.MODE_PRIVATE)

    /** Gemini anahtarı — üreteç anahtar deposunu (DoAi) kullanır. */
    fun geminiKey(c: Context) = DoAi.config(c).let { if (it.ready) it.key() else "" }
    /**
     * Map plus adds or replaces just the Gemini entry and keeps other providers' keys. Example: a
     * ready config on another provider keeps that provider, while an unready config switches to
     * Gemini.
     */
    fun setGeminiKey(c: Context, v: String, share: Boolean = true) {
        val cfg = DoAi.config(c)
        DoAi.save(
            c, cfg.copy(
                keys = cfg.keys + (AiProvider.Gemini to v.trim()),
                // Üretici hiç ayarlanmamışsa Gemini ile başlat; başka seçimi ezme.
                provider = if (cfg.ready && cfg.provider != AiProvider.Gemini) cfg.provider
                else AiProvider.Gemini,
            ), share,
        )
    }

    /** Seçili motor; üreteç hazır değilse "gemini" yerine "telefon" döner. */
    fun engine(c: Context): String {
        // If nothing is stored, the value is "telefon"; any other stored string is returned
        // unchanged.
        val motor = p(c).getString("motor", "telefon") ?: ""
        if (motor == "gemini" && !DoAi.ready(c)) return "telefon"
        return motor
    }
    fun setEngine(c: Context, v: String) = p(c).edit().putString("motor", v).apply()

    /**
     * True if either the device recognizer or a ready DoAi can take input.
     */
    fun available(c: Context) =
        SpeechRecognizer.isRecognitionAvailable(c) || DoAi.ready(c)

    // --- Gemini transkripsiyonu ---
    // key parametresi kullanılmaz; DoAi yapılandırması geçerlidir.
    @Throws(IOException::class, JSONException::class)
    fun gemini(key: String, audio: File): String = DoAi.transcribe(audio.readBytes(), "audio/mp4")

    /**
     * Like the file overload, but takes raw bytes with their MIME type.
     */
    @Throws(IOException::class, JSONException::class)
    fun gemini(key: String, bytes: ByteArray, mime: String): String =
        DoAi.transcribe(bytes, mime)

    /** Ses veya resim verisi istemle birlikte üreteçle işlenir. */
    @Throws(IOException::class, JSONException::class)
    fun geminiAsk(key: String, bytes: ByteArray, mime: String, prompt: String, json: Boolean = false): String =
        DoAi.media(prompt, bytes, mime, json)

    /**
     * Text-only prompt; json is passed through to DoAi.
     */
    @Throws(IOException::class, JSONException::class)
    fun geminiText(key: String, prompt: String, json: Boolean = false): String =
        DoAi.text(prompt, json)
}
