/*
 * Holds the app's AI settings: the selected provider, a model and key per provider, token and
 * temperature limits, base URL, region, a separate audio model and a timestamp. The settings
 * round-trip through org.json using short keys, with provider maps keyed by enum constant name.
 * json writes these; parse reads them back, replacing missing or invalid values with defaults and
 * clamping numeric ranges.
 */
package `fun`.bririvik.kit

import org.json.JSONObject

data class AiConfig(
    val provider: AiProvider = AiProvider.Gemini,
    val models: Map<AiProvider, String> = emptyMap(),
    val keys: Map<AiProvider, String> = emptyMap(),
    val maxTokens: Int = 2048,
    val temperature: Double = 0.4,
    val baseUrl: String = "",
    val region: String = "us-east-1",
    val audioModel: String = "",      // sohbet sağlayıcısından AYRI ses modeli
    val updated: Long = 0
) {
    /**
     * A missing or blank stored model falls back to the first entry of that provider's models
     * list.
     */
    fun model(p: AiProvider = provider) = models[p].orEmpty().ifBlank { p.models.first() }
    fun key(p: AiProvider = provider) = keys[p].orEmpty()
    /**
     * Only the Custom provider also needs a non-blank baseUrl to count as ready.
     */
    val ready get() = key().isNotBlank() && (provider != AiProvider.Custom || baseUrl.isNotBlank())

    fun json(): JSONObject {
        val m = JSONObject(); models.forEach { (k, v) -> m.put(k.name, v) }
        val k = JSONObject(); keys.forEach { (kk, v) -> k.put(kk.name, v) }
        return JSONObject().put("p", provider.name).put("mt", maxTokens).put("t", temperature)
            .put("u", baseUrl).put("r", region).put("am", audioModel).put("z", updated).put("m", m).put("k", k)
    }
    companion object {
        /**
         * A null object yields an empty map, and names that are not AiProvider constants are
         * dropped instead of failing the whole parse.
         */
        private fun JSONObject?.map(): Map<AiProvider, String> {
            val o = this ?: return emptyMap()
            return o.keys().asSequence().mapNotNull {
                runCatching { AiProvider.valueOf(it) to o.getString(it) }.getOrNull()
            }.toMap()
        }

        /**
         * An unknown provider name becomes Gemini; maxTokens is clamped so that 100000 becomes
         * 65536 and 10 becomes 64.
         */
        fun parse(o: JSONObject) = AiConfig(
            runCatching { AiProvider.valueOf(o.optString("p")) }.getOrDefault(AiProvider.Gemini),
            o.optJSONObject("m").map(), o.optJSONObject("k").map(),
            o.optInt("mt", 2048).coerceIn(64, 65536),
            o.optDouble("t", 0.4).coerceIn(0.0, 2.0),
            o.optString("u"), o.optString("r", "us-east-1"), o.optString("am"), o.optLong("z")
        )
    }
}
