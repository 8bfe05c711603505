/*
 * Lists the selectable AI back ends, each with a display label, suggested model ids, an audio flag
 * and a vision flag that defaults to true. The first model in each list is the default that
 * AiConfig.model falls back to. Constant names are the persisted form in AiConfig's JSON, so
 * renaming one makes stored settings for it be dropped.
 */
package `fun`.bririvik.kit

enum class AiProvider(val label: String, val models: List<String>, val audio: Boolean, val vision: Boolean = true) {
    Gemini("Google Gemini", listOf("gemini-2.5-flash", "gemini-2.5-pro", "gemini-2.5-flash-lite"), true),
    OpenAI("ChatGPT (OpenAI)", listOf("gpt-4o-mini", "gpt-4o", "gpt-4.1", "gpt-4.1-mini", "o4-mini"), true),
    Claude("Claude (Anthropic)", listOf("claude-sonnet-4-5", "claude-opus-4-1", "claude-haiku-4-5"), false),
    Groq("Groq", listOf("llama-3.3-70b-versatile", "meta-llama/llama-4-scout-17b-16e-instruct", "openai/gpt-oss-120b"), true),
    OpenRouter("OpenRouter", listOf("openai/gpt-4o-mini", "anthropic/claude-sonnet-4.5", "google/gemini-2.5-flash", "deepseek/deepseek-chat"), false),
    Bedrock("Amazon Bedrock", listOf(
        "anthropic.claude-3-5-sonnet-20240620-v1:0",
        "amazon.nova-pro-v1:0",
        "amazon.nova-lite-v1:0",
        "meta.llama3-1-70b-instruct-v1:0"
    ), false),
    /**
     * Custom is the only constant for which AiConfig.ready also requires a baseUrl.
     */
    Custom("Başka (OpenAI uyumlu adres)", listOf("deepseek-chat", "mistral-large-latest", "grok-3", "llama3.1"), false)
}
