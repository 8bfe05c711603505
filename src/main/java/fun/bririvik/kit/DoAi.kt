/*
 * Keeps one AI provider configuration in shared preferences and turns text, image or audio
 * requests into HTTP calls to Gemini, Anthropic, Bedrock or an OpenAI-style chat endpoint. Public
 * entry points read the config, pick or override the provider, and pass it to call, which builds
 * the provider-specific JSON and sends it through post. Audio transcription goes to Gemini through
 * call, or to a multipart Whisper endpoint. JSON-mode replies go through clean, which strips
 * fences and surrounding prose. init must run first, because every default Context argument comes
 * from ctx().
 */
package `fun`.bririvik.kit

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/** Yapay zekâ motoru: tüm sağlayıcıları tek arayüzde sarar. */
object DoAi {
    private lateinit var app: Context
    /**
     * Only the first call stores anything, and later calls are ignored; the application context is
     * kept rather than the caller's context.
     */
    fun init(c: Context) { if (!::app.isInitialized) app = c.applicationContext }
    /**
     * Default parameters call this when each method is invoked, so calling a public method without
     * a Context before init throws here.
     */
    private fun ctx() = if (::app.isInitialized) app else throw IllegalStateException("DoAi başlatılmadı")
    private fun p(c: Context) = c.getSharedPreferences("dokit_ses", Context.MODE_PRIVATE)

    /** Kayıtlı config'i okur; ayrı saklanan Gemini anahtarını da katar. */
    fun config(c: Context = ctx()): AiConfig {
        val saved = p(c).getString("ai", null)
        // A missing entry or unparseable JSON falls back to a default AiConfig instead of failing.
        var cfg = saved?.let { runCatching { AiConfig.parse(JSONObject(it)) }.getOrNull() } ?: AiConfig()
        val legacy = p(c).getString("gemini", "").orEmpty()
        // The separately stored Gemini key is merged in only when the saved config has no Gemini
        // key of its own, so the config's key wins.
        if (legacy.isNotBlank() && cfg.key(AiProvider.Gemini).isBlank())
            cfg = cfg.copy(keys = cfg.keys + (AiProvider.Gemini to legacy))
        return cfg
    }

    fun save(c: Context, cfg: AiConfig, share: Boolean = true) {
        // Only locally made changes get a fresh timestamp; absorbed configs keep the sender's
        // timestamp, so the newer-wins check in absorb compares original edit times.
        val out = if (share) cfg.copy(updated = System.currentTimeMillis()) else cfg
        // The Gemini key is also written under its own entry, so config can merge it back if the
        // JSON entry is lost or unreadable.
        p(c).edit().putString("ai", out.json().toString())
            .putString("gemini", out.key(AiProvider.Gemini)).apply()
        // Configs saved through absorb pass share = false, so an incoming config is not sent out
        // again.
        if (share) DoKeyShare.sendConfig(c, out)
    }

    /** Gelen config'i, daha yeniyse kaydeder. */
    fun absorb(c: Context, other: AiConfig) {
        // Strictly newer only: with a stored timestamp of 1000, an incoming 1000 is ignored and
        // 1001 is saved.
        if (other.updated > config(c).updated) save(c, other, share = false)
    }

    fun ready(c: Context = ctx()): Boolean = config(c).ready

    /** Metin üretimi. json=true ise yalnızca JSON döndürmesini ister. */
    fun text(prompt: String, json: Boolean = false, c: Context = ctx()): String =
        clean(call(config(c), prompt, null, null, json), json)

    /** Metin + tek dosya (görsel/ses). */
    fun media(prompt: String, bytes: ByteArray, mime: String, json: Boolean = false, c: Context = ctx()): String {
        // Gemini is the only provider in this set, so any audio request from another provider is
        // rerouted to Gemini, and it fails fast if no Gemini key makes that copy ready.
        var cfg = config(c)
        // ses için gerçekten dinleyen sağlayıcıya düş
        if (mime.startsWith("audio") && cfg.provider !in setOf(AiProvider.Gemini))
            cfg = cfg.copy(provider = AiProvider.Gemini).takeIf { it.ready }
                ?: throw IllegalStateException("Ses için Gemini anahtarı gerekir (Ayarlar › Yapay zekâ)")
        return clean(call(cfg, prompt, bytes, mime, json), json)
    }

    /** Ses → yazıya döküm. Sıradaki ilk uygun ve anahtarı olan sağlayıcıyı seçer. */
    fun transcribe(bytes: ByteArray, mime: String, c: Context = ctx()): String {
        val cfg = config(c)
        // distinct removes the duplicate when the chosen provider is already listed. For example,
        // with Groq selected the order becomes Groq, Gemini, OpenAI, and the first audio-capable
        // entry with a non-blank key wins.
        val pick = listOf(cfg.provider, AiProvider.Gemini, AiProvider.Groq, AiProvider.OpenAI)
            .distinct().firstOrNull { it.audio && cfg.key(it).isNotBlank() }
            ?: throw IllegalStateException("Sesi yazıya dökmek için Gemini, Groq ya da OpenAI anahtarı gerekir")
        // Gemini transcribes through a fixed prompt in the normal multimodal call, and every other
        // pick uses the multipart transcription endpoint.
        return when (pick) {
            AiProvider.Gemini -> call(
                cfg.copy(provider = pick),
                "Bu ses kaydını konuşulduğu dilde (çoğunlukla Türkçe) aynen yazıya dök. " +
                    "Doğru noktalama ve büyük harf kullan. Yalnızca söylenen metni yaz, açıklama ekleme.",
                bytes, mime, false
            ).trim()
            else -> whisper(cfg, pick, bytes, mime)
        }
    }

    /** Yanıttan JSON ayıklar (model \`\`\` veya fazla metinle sardıysa). */
    private fun clean(s: String, json: Boolean): String {
        if (!json) return s.trim()
        // "```json" is removed before plain "```", so both fence styles are stripped.
        val t = s.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        val open = t.indexOfFirst { it == '{' || it == '[' }
        val close = t.indexOfLast { it == '}' || it == ']' }
        // The outermost brackets are cut out only when both exist and the opening one comes first.
        // For example, "Sure: {\"a\":1} ok" gives {"a":1}, while text without brackets is returned
        // as is.
        return if (open in 0..<close) t.substring(open, close + 1) else t
    }

    // ---------- HTTP ----------
    private fun post(url: String, body: String, headers: Map<String, String>, timeout: Int = 120000): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 15000; readTimeout = timeout
            setRequestProperty("Content-Type", "application/json")
            // Caller headers are applied after Content-Type, so they could replace it.
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray()) }
            val code = conn.responseCode
            if (code !in 200..299) {
                // Reading the error body is best effort; a missing stream or a read failure leaves
                // an empty string.
                val err = runCatching { conn.errorStream?.bufferedReader()?.readText() }.getOrNull().orEmpty()
                // A nested error.message is preferred over a top-level message, and a non-JSON
                // body yields an empty detail.
                val detail = runCatching { JSONObject(err).let { o -> o.optJSONObject("error")?.optString("message") ?: o.optString("message") } }.getOrNull().orEmpty()
                val msg = when (code) {
                    401 -> "Anahtar geçersiz ya da yetkisiz"
                    429 -> "Kota doldu, biraz sonra dene"
                    403 -> "Anahtar geçersiz ya da yetkisiz"
                    404 -> "Model bulunamadı: adını kontrol et"
                    else -> "Sağlayıcı hata verdi ($code)"
                }
                // Provider detail is capped at 160 characters and appended to the short status
                // message; 401 and 403 share one message.
                throw IllegalStateException(msg + (if (detail.isNotBlank()) ": " + detail.take(160) else ""))
            }
            // A success body that is not a JSON object throws JSONException to the caller.
            return JSONObject(conn.inputStream.bufferedReader().readText())
        } finally { conn.disconnect() }
    }

    /**
     * NO_WRAP keeps the Base64 on one line so it can be embedded in a JSON string value.
     */
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)

    private fun call(cfg: AiConfig, prompt: String, bytes: ByteArray?, mime: String?, json: Boolean): String {
        if (!cfg.ready) throw IllegalStateException("Önce Ayarlar › Yapay zekâ bölümünden bir sağlayıcı ve anahtar seç")
        // The limit is checked on raw bytes before Base64 encoding, so a 19,000,001-byte file is
        // rejected before any request is made.
        if ((bytes?.size ?: 0) > 19_000_000) throw IllegalStateException("Dosya çok büyük (en fazla 19 MB)")
        val key = cfg.key(); val model = cfg.model()
        // Added to the prompt for the Anthropic, Bedrock and OpenAI-style branches; Gemini uses
        // responseMimeType instead.
        val jsonHint = "\n\nYALNIZCA geçerli JSON döndür, açıklama yazma."
        return when (cfg.provider) {
            AiProvider.Gemini -> {
                val parts = JSONArray().put(JSONObject().put("text", prompt))
                if (bytes != null) parts.put(JSONObject().put("inline_data", JSONObject().put("mime_type", mime).put("data", b64(bytes))))
                val gen = JSONObject().put("maxOutputTokens", cfg.maxTokens).put("temperature", cfg.temperature)
                if (json) gen.put("responseMimeType", "application/json")
                val url = "https://generativelanguage.googleapis.com/v1beta/models/$model:generateContent"
                val res = post(url, JSONObject().put("contents", JSONArray().put(JSONObject().put("parts", parts))).put("generationConfig", gen).toString(),
                    mapOf("x-goog-api-key" to key))
                // The text of all returned parts is concatenated, and parts without text add an
                // empty string; a reply with no candidates throws JSONException.
                val p = res.getJSONArray("candidates").getJSONObject(0).getJSONObject("content").getJSONArray("parts")
                (0 until p.length()).joinToString("") { p.getJSONObject(it).optString("text") }
            }
            AiProvider.Claude -> {
                val content = JSONArray()
                bytes?.let {
                    // A non-image attachment fails here with IllegalStateException before any
                    // request is sent.
                    check(mime!!.startsWith("image")) { "Claude ses dosyası okuyamaz" }
                    content.put(JSONObject().put("type", "image").put("source", JSONObject().put("type", "base64").put("media_type", mime).put("data", b64(it))))
                }
                content.put(JSONObject().put("type", "text").put("text", prompt + if (json) jsonHint else ""))
                val res = post("https://api.anthropic.com/v1/messages",
                    JSONObject().put("model", model).put("max_tokens", cfg.maxTokens).put("temperature", cfg.temperature.coerceAtMost(1.0))
                        .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", content))).toString(),
                    mapOf("x-api-key" to key, "anthropic-version" to "2023-06-01"))
                val p = res.getJSONArray("content")
                (0 until p.length()).joinToString("") { p.getJSONObject(it).optString("text") }
            }
            AiProvider.Bedrock -> {
                val content = JSONArray()
                // Here the text block comes before the image, the reverse of the Anthropic branch.
                content.put(JSONObject().put("text", prompt + if (json) jsonHint else ""))
                bytes?.let {
                    check(mime!!.startsWith("image")) { "Bedrock burada yalnızca görsel okur" }
                    content.put(JSONObject().put("image", JSONObject()
                        .put("format", mime.substringAfter('/').replace("jpg", "jpeg"))
                        .put("source", JSONObject().put("bytes", b64(it)))))
                }
                // A blank region falls back to us-east-1 in the host name.
                val region = cfg.region.ifBlank { "us-east-1" }
                val url = "https://bedrock-runtime.$region.amazonaws.com/model/" +
                    URLEncoder.encode(model, "UTF-8") + "/converse"
                val res = post(url, JSONObject()
                    .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", content)))
                    .put("inferenceConfig", JSONObject().put("maxTokens", cfg.maxTokens)
                        .put("temperature", cfg.temperature.coerceAtMost(1.0))).toString(),
                    mapOf("Authorization" to "Bearer $key"))
                val p = res.getJSONObject("output").getJSONObject("message").getJSONArray("content")
                (0 until p.length()).joinToString("") { p.getJSONObject(it).optString("text") }
            }
            else -> { // OpenAI uyumlu (OpenAI, Groq, OpenRouter ya da özel adres)
                val base = when (cfg.provider) {
                    AiProvider.OpenAI -> "https://api.openai.com/v1"
                    AiProvider.Groq -> "https://api.groq.com/openai/v1"
                    AiProvider.OpenRouter -> "https://openrouter.ai/api/v1"
                    else -> cfg.baseUrl.trimEnd('/')
                }
                // Without an attachment the content is a plain string; with one it becomes an
                // array of a text part plus a media part.
                val content: Any = if (bytes == null) prompt + if (json) jsonHint else ""
                    else JSONArray().put(JSONObject().put("type", "text").put("text", prompt + if (json) jsonHint else ""))
                        .apply {
                            if (mime!!.startsWith("image")) put(JSONObject().put("type", "image_url")
                                .put("image_url", JSONObject().put("url", "data:$mime;base64,${b64(bytes)}")))
                            else put(JSONObject().put("type", "input_audio")
                                .put("input_audio", JSONObject().put("data", b64(bytes)).put("format", if (mime.contains("wav")) "wav" else "mp3")))
                        }
                val body = JSONObject().put("model", model).put("max_tokens", cfg.maxTokens).put("temperature", cfg.temperature)
                    .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", content)))
                // Native JSON mode is requested only from OpenAI and Groq; OpenRouter and custom
                // endpoints rely on jsonHint and clean.
                if (json && cfg.provider in setOf(AiProvider.OpenAI, AiProvider.Groq))
                    body.put("response_format", JSONObject().put("type", "json_object"))
                val headers = mutableMapOf("Authorization" to "Bearer $key")
                // OpenRouter alone gets the extra referer and title headers.
                if (cfg.provider == AiProvider.OpenRouter) {
                    headers["HTTP-Referer"] = "https://app.example"; headers["X-Title"] = "DoApps"
                }
                val res = post("$base/chat/completions", body.toString(), headers)
                // Only the first choice is read, and a missing content field yields an empty
                // string.
                res.getJSONArray("choices").getJSONObject(0).getJSONObject("message").optString("content")
            }
        }
    }

    // ---------- Whisper (ses → metin) ----------
    private fun whisper(cfg: AiConfig, provider: AiProvider, bytes: ByteArray, mime: String): String {
        val base = if (provider == AiProvider.Groq) "https://api.groq.com/openai/v1" else "https://api.openai.com/v1"
        // A blank audioModel falls back to the provider's default Whisper model name.
        val model = cfg.audioModel.ifBlank { if (provider == AiProvider.Groq) "whisper-large-v3" else "whisper-1" }
        // A random boundary makes it unlikely that the marker appears inside the audio bytes.
        val bnd = "----DoKit" + UUID.randomUUID().toString().replace("-", "")
        fun field(name: String, value: String, out: ByteArrayOutputStream) {
            out.write("--$bnd\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
        }
        val ms = ByteArrayOutputStream()
        field("model", model, ms)
        // The transcription language is fixed to Turkish.
        field("language", "tr", ms)
        val ext = when {
            // The upload file name's extension comes from the MIME type: audio/mpeg gives mp3, and
            // any unmatched type such as audio/mp4 gives m4a.
            mime.contains("wav") -> "wav"; mime.contains("mpeg") || mime.contains("mp3") -> "mp3"
            mime.contains("ogg") -> "ogg"; else -> "m4a"
        }
        ms.write("--$bnd\r\nContent-Disposition: form-data; name=\"file\"; filename=\"ses.$ext\"\r\nContent-Type: $mime\r\n\r\n".toByteArray())
        ms.write(bytes)
        // The closing boundary carries the trailing "--" that ends the multipart body.
        ms.write("\r\n--$bnd--\r\n".toByteArray())

        // The full multipart body is built in memory before the connection opens.
        val conn = (URL("$base/audio/transcriptions").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; connectTimeout = 15000; readTimeout = 120000
            setRequestProperty("Authorization", "Bearer ${cfg.key(provider)}")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$bnd")
        }
        try {
            conn.outputStream.use { it.write(ms.toByteArray()) }
            // Unlike post, this path does not read the error body, so only 401 gets a specific
            // message.
            if (conn.responseCode !in 200..299)
                throw IllegalStateException(
                    if (conn.responseCode == 401) "Anahtar geçersiz"
                    else "Yazıya dökülemedi (${conn.responseCode})")
            // A reply without a text field gives an empty string rather than an exception.
            return JSONObject(conn.inputStream.bufferedReader().readText()).optString("text").trim()
        } finally { conn.disconnect() }
    }

    /** Anahtarın çalıştığını doğrular. */
    fun test(cfg: AiConfig): String =
        call(cfg.copy(maxTokens = 64), "Yalnızca 'Merhaba, hazırım.' yaz.", null, null, false).trim()
}
