/*
 * The kit's rules: server and mirror choice, DoAi's request and reply per provider (answered by a
 * MockWebServer, the fixed https hosts reached through LocalHttps), and the navigator's stack.
 */
package `fun`.bririvik.kit

import android.app.Application
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class KitRulesTest {
    private lateinit var app: Application
    /**
     * One MockWebServer stands in for every provider; LocalHttps sends the fixed https hosts to
     * its port, so request paths begin with the original host name.
     */
    private val web = MockWebServer()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Init runs before each test so that DoKit and DoAi start from the app's stored settings.
        DoKit.init(app, "DoMeet")
        web.start()
        LocalHttps.to(web.port)
    }

    @After
    fun tearDown() {
        LocalHttps.to(null)
        web.close()
    }

    /**
     * Queues one JSON reply; each ask below consumes exactly one.
     */
    private fun reply(body: String, code: Int = 200) =
        web.enqueue(MockResponse.Builder().code(code).addHeader("Content-Type", "application/json").body(body).build())

    /**
     * Waits up to five seconds for the next request, fails on a wrong path and returns the request
     * with its body as UTF-8.
     */
    private fun sent(path: String): Pair<RecordedRequest, String> {
        val r = web.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals(path, r.url.encodedPath)
        return r to r.body!!.utf8()
    }

    private fun ask(cfg: AiConfig, json: Boolean = false): String {
        DoAi.save(app, cfg, share = false)
        return DoAi.text("Selam", json, app)
    }

    @Test
    fun serverAndMirrorChoice() {
        // Surrounding spaces and the trailing slash are removed, and the feed URL is built from
        // the cleaned address.
        DoKit.server = " https://a.example/ "
        assertEquals("https://a.example", DoKit.server)
        assertEquals("https://a.example/updates/domeet.json", DoKit.feedUrl)
        // The http entry is dropped and both m1 forms collapse into one after the slash is
        // trimmed, then the list is cut at eight: m1 to m8 remain and m9 and m10 are lost.
        DoKit.mirrors = listOf("http://acik.example", "https://m1.example/", "https://m1.example") + (2..10).map { "https://m$it.example" }
        assertEquals(listOf("https://m1.example") + (2..8).map { "https://m$it.example" }, DoKit.mirrors)
        DoKit.server = "https://m2.example"
        // The current server comes first, then DEFAULT_SERVER, then the mirrors with the current
        // one removed: m2, default, m1, m3 … m8.
        assertEquals(listOf("https://m2.example", DoKit.DEFAULT_SERVER, "https://m1.example") + (3..8).map { "https://m$it.example" }, DoKit.servers)
        DoKit.server = DoKit.DEFAULT_SERVER + "/"
        DoKit.mirrors = emptyList()
        assertEquals(listOf(DoKit.DEFAULT_SERVER), DoKit.servers)
        assertEquals("https://x.example/updates/domeet.json", DoKit.feedUrlFor("https://x.example/"))
    }

    @Test
    fun eachProviderGetsItsRequestAndReplyIsRead() {
        // The text parts of the reply are joined and the json code fence is stripped, so the two
        // parts become {"a":1}.
        reply("""{"candidates":[{"content":{"parts":[{"text":"```json\n{\"a\":"},{"text":"1}```"}]}}]}""")
        assertEquals("{\"a\":1}", ask(AiConfig(AiProvider.Gemini, keys = mapOf(AiProvider.Gemini to "g-1")), json = true))
        // Model name, path and key header are fixed for Gemini; in JSON mode the response mime
        // type is requested.
        val (g, gBody) = sent("/generativelanguage.googleapis.com/v1beta/models/gemini-2.5-flash:generateContent")
        assertEquals("g-1", g.headers["x-goog-api-key"])
        assertEquals("application/json", JSONObject(gBody).getJSONObject("generationConfig").getString("responseMimeType"))

        reply("""{"content":[{"text":"Mer"},{"text":"haba"}]}""")
        // A temperature of 1.5 reaches Claude as 1.0, which the assertion below checks.
        assertEquals("Merhaba", ask(AiConfig(AiProvider.Claude, keys = mapOf(AiProvider.Claude to "c-1"), temperature = 1.5)))
        val (c, cBody) = sent("/api.anthropic.com/v1/messages")
        assertEquals(listOf("c-1", "2023-06-01"), listOf(c.headers["x-api-key"], c.headers["anthropic-version"]))
        assertEquals(1.0, JSONObject(cBody).getDouble("temperature"), 0.0)

        reply("""{"output":{"message":{"content":[{"text":"tamam"}]}}}""")
        assertEquals("tamam", ask(AiConfig(AiProvider.Bedrock, keys = mapOf(AiProvider.Bedrock to "b-1"), region = "eu-west-1")))
        // The region is part of the host, and the colon in the model id is sent percent-encoded.
        assertEquals("Bearer b-1", sent("/bedrock-runtime.eu-west-1.amazonaws.com/model/anthropic.claude-3-5-sonnet-20240620-v1%3A0/converse").first.headers["Authorization"])

        val chat = """{"choices":[{"message":{"content":" [1, 2] "}}]}"""
        reply(chat)
        // Surrounding spaces in the chat reply are trimmed.
        assertEquals("[1, 2]", ask(AiConfig(AiProvider.OpenAI, keys = mapOf(AiProvider.OpenAI to "o-1")), json = true))
        val (o, oBody) = sent("/api.openai.com/v1/chat/completions")
        assertEquals("Bearer o-1", o.headers["Authorization"])
        assertEquals("json_object", JSONObject(oBody).getJSONObject("response_format").getString("type"))

        reply(chat)
        ask(AiConfig(AiProvider.OpenRouter, keys = mapOf(AiProvider.OpenRouter to "r-1")), json = true)
        val (r, rBody) = sent("/openrouter.ai/api/v1/chat/completions")
        // OpenRouter gets an X-Title header and no response_format, even in JSON mode.
        assertEquals("DoApps", r.headers["X-Title"])
        assertFalse(JSONObject(rBody).has("response_format"))

        reply(chat)
        ask(AiConfig(AiProvider.Groq, keys = mapOf(AiProvider.Groq to "q-1")))
        sent("/api.groq.com/openai/v1/chat/completions")

        reply(chat)
        // For Custom, chat/completions is appended to the base URL, and the stored model name is
        // sent.
        ask(AiConfig(AiProvider.Custom, models = mapOf(AiProvider.Custom to "yerel"), keys = mapOf(AiProvider.Custom to "u-1"), baseUrl = web.url("/v1/").toString()))
        val (_, uBody) = sent("/v1/chat/completions")
        val msg = JSONObject(uBody).getJSONArray("messages").getJSONObject(0)
        assertEquals(listOf("yerel", "user", "Selam"), listOf(JSONObject(uBody).getString("model"), msg.getString("role"), msg.getString("content")))
    }

    @Test
    fun audioGoesToAListeningProviderAndFailuresAreExplained() {
        val audio = "SES".toByteArray()
        // Claude is the chosen provider, but audio goes to Groq's transcription endpoint because a
        // Groq key is present.
        DoAi.save(app, AiConfig(AiProvider.Claude, keys = mapOf(AiProvider.Claude to "c-1", AiProvider.Groq to "q-1")), share = false)
        reply("""{"text":" merhaba dünya "}""")
        assertEquals("merhaba dünya", DoAi.transcribe(audio, "audio/mp4", app))
        val (q, qBody) = sent("/api.groq.com/openai/v1/audio/transcriptions")
        assertEquals("Bearer q-1", q.headers["Authorization"])
        // The multipart body carries the whisper model, the language field "tr", the file name
        // ses.m4a and the raw audio bytes.
        assertTrue(qBody, listOf("whisper-large-v3", "name=\"language\"\r\n\r\ntr", "filename=\"ses.m4a\"", "\r\n\r\nSES\r\n").all { it in qBody })

        // Without a Gemini key, media fails with a message that names Gemini, before any request
        // is sent.
        val failure = runCatching { DoAi.media("Dinle", audio, "audio/mp4", c = app) }.exceptionOrNull()
        assertTrue("$failure", failure is IllegalStateException && "Gemini" in failure.message!!)
        // Still only the one transcription request, which confirms the failed media call sent
        // nothing.
        assertEquals(1, web.requestCount)

        DoAi.save(app, AiConfig(AiProvider.OpenAI, keys = mapOf(AiProvider.OpenAI to "o-1", AiProvider.Gemini to "g-1")), share = false)
        reply("""{"candidates":[{"content":{"parts":[{"text":" Merhaba. "}]}}]}""")
        assertEquals("Merhaba.", DoAi.media("Dinle", audio, "audio/mp4", c = app))
        // The audio is sent as the second part, as inline data together with its mime type.
        val part = JSONObject(sent("/generativelanguage.googleapis.com/v1beta/models/gemini-2.5-flash:generateContent").second)
            .getJSONArray("contents").getJSONObject(0).getJSONArray("parts").getJSONObject(1).getJSONObject("inline_data")
        assertEquals("audio/mp4" to "U0VT", part.getString("mime_type") to part.getString("data"))

        // A 401 reply has its error message wrapped in a sentence about the key.
        reply("""{"error":{"message":"key revoked"}}""", code = 401)
        val denied = runCatching { DoAi.text("Selam", c = app) }.exceptionOrNull()
        assertEquals("Anahtar geçersiz ya da yetkisiz: key revoked", denied?.message)
    }

    @Test
    fun navigatorBackStack() {
        val nav = DoNavigator("ana")
        // back() returns false and does nothing when only the start screen is on the stack.
        assertFalse(nav.back())
        nav.go("lobi"); nav.go("ayar")
        assertEquals(listOf("ana", "lobi", "ayar"), nav.screens)
        assertTrue(nav.back() && nav.current == "lobi")
        // replace swaps only the top screen, so "ana" stays below "arama".
        nav.replace("arama")
        assertEquals(listOf("ana", "arama"), nav.screens)
        assertTrue(nav.canGoBack)
        // reset leaves a single screen, after which back() has nothing to pop.
        nav.reset("ana")
        assertEquals(listOf("ana"), nav.screens)
        assertFalse(nav.canGoBack || nav.back())
    }
}
