/*
 * Stub server for tests and local runs (see README): one port serving
 *  - the signalling room server MeetEngine talks to over WebSocket at /ws/<code>,
 *  - an OpenAI-compatible LLM endpoint (/chat/completions, /audio/transcriptions) answering from
 *    its input,
 *  - the update feed /updates/<feed>.json and the APK it names.
 * okhttp's mockwebserver3 does the HTTP and WebSocket transport.
 */
package stubserver

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

class StubServer(private val requestedPort: Int = 0, private val updateCode: Int = 40002) {
    private val server = MockWebServer()
    private val rooms = HashMap<String, Room>()
    val port: Int get() = server.port
    val url: String get() = "http://localhost:$port"

    /** The APK the feed names: bytes made from the version code, so each version differs. */
    val apk: ByteArray = ByteArray(64 * 1024) { i -> ((i * 31 + updateCode) % 251).toByte() }

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start(requestedPort)
    }

    fun close() = server.close()

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        return when {
            path.startsWith("/ws/") -> MockResponse.Builder().webSocketUpgrade(Peer(path.removePrefix("/ws/"))).build()
            path.endsWith("/chat/completions") -> json(chat(JSONObject(request.body?.utf8() ?: "{}")))
            // No speech is recognised here: the reply is the request body's size in bytes followed
            // by fixed text.
            path.endsWith("/audio/transcriptions") -> json(JSONObject().put("text", "${request.bodySize} bayt ses"))
            path.startsWith("/updates/") && path.endsWith(".json") -> json(feed(path.removePrefix("/updates/").removeSuffix(".json")))
            path.startsWith("/updates/") && path.endsWith(".apk") -> MockResponse.Builder().body(Buffer().write(apk)).build()
            else -> MockResponse.Builder().code(404).build()
        }
    }

    private fun json(o: JSONObject) = MockResponse.Builder().addHeader("Content-Type", "application/json").body(o.toString()).build()

    /** Answers the last user message: its words reversed, with the model named. */
    private fun chat(body: JSONObject): JSONObject {
        val messages = body.optJSONArray("messages") ?: JSONArray()
        val last = if (messages.length() > 0) messages.getJSONObject(messages.length() - 1).opt("content") else ""
        val text = when (last) {
            is JSONArray -> (0 until last.length()).joinToString(" ") { last.getJSONObject(it).optString("text") }
            else -> last.toString()
        }
        // Unlike an OpenAI-compatible service, no model runs here. The answer is the model name, a
        // colon and the last message's words in reverse order, so model "m" with "hello there
        // world" gives "m: world there hello". The response carries only choices, without the id
        // or usage fields the API returns.
        val answer = "${body.optString("model")}: " + text.trim().split(Regex("\\s+")).reversed().joinToString(" ")
        return JSONObject().put("choices", JSONArray().put(JSONObject().put("message", JSONObject().put("role", "assistant").put("content", answer))))
    }

    private fun feed(name: String): JSONObject {
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        return JSONObject().put("code", updateCode).put("name", "${updateCode / 10000}.${updateCode / 10 % 1000 / 100}.${updateCode % 10}")
            .put("url", "$name.apk").put("sha256", sha).put("size", apk.size).put("notes", "$name güncellemesi")
    }

    private class Client(val socket: WebSocket, val id: String) {
        var name = "Katılımcı"
        var state = JSONObject()
        fun json() = JSONObject(state.toString()).put("id", id).put("name", name)
        fun send(o: JSONObject) { socket.send(o.toString()) }
    }

    private class Room {
        val clients = LinkedHashMap<String, Client>()
        val waiting = LinkedHashMap<String, Client>()
        var hostId = ""
        var password = ""
        var locked = false
        var waitingRoom = false
        var notes = ""
        val chat = JSONArray()
        val polls = LinkedHashMap<String, JSONObject>()

        fun broadcast(o: JSONObject, except: String? = null) = clients.values.filter { it.id != except }.forEach { it.send(o) }
        fun pollList() = JSONArray().also { a -> polls.values.forEach { a.put(it) } }
        fun waitingList() = JSONArray().also { a -> waiting.values.forEach { a.put(JSONObject().put("id", it.id).put("name", it.name)) } }
        fun settings() = JSONObject().put("type", "room_settings").put("locked", locked).put("waitingRoom", waitingRoom).put("hostId", hostId)

        fun welcome(c: Client) {
            clients[c.id] = c
            if (hostId.isEmpty()) hostId = c.id
            val peers = JSONArray().also { a -> clients.values.filter { it.id != c.id }.forEach { a.put(it.json()) } }
            c.send(
                JSONObject().put("type", "welcome").put("id", c.id).put("hostId", hostId).put("locked", locked)
                    .put("waitingRoom", waitingRoom).put("notes", notes).put("peers", peers).put("chat", chat)
                    .put("polls", pollList()).put("waiting", if (c.id == hostId) waitingList() else JSONArray()),
            )
            broadcast(JSONObject().put("type", "peer_joined").put("peer", c.json()), except = c.id)
        }
    }

    /** One WebSocket of a room; every message is handled under the server's lock. */
    private inner class Peer(private val code: String) : WebSocketListener() {
        private var client: Client? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            client = Client(webSocket, UUID.randomUUID().toString().take(8))
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(rooms) {
            val c = client ?: return
            handle(rooms.getOrPut(code) { Room() }, c, JSONObject(text))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); leave() }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave()

        private fun leave() = synchronized(rooms) {
            val c = client ?: return
            val room = rooms[code] ?: return
            room.waiting.remove(c.id)
            if (room.clients.remove(c.id) == null) return
            if (room.hostId == c.id) room.hostId = room.clients.keys.firstOrNull() ?: ""
            room.broadcast(JSONObject().put("type", "peer_left").put("id", c.id).put("hostId", room.hostId))
            if (room.clients.isEmpty()) rooms.remove(code)
        }

        private fun handle(room: Room, c: Client, msg: JSONObject) {
            when (msg.optString("type")) {
                "join" -> {
                    c.name = msg.optString("name", "Katılımcı")
                    c.state = JSONObject().put("mic", msg.optBoolean("mic", true)).put("cam", msg.optBoolean("cam", true))
                        .put("screen", false).put("hand", false).put("audioOnly", msg.optBoolean("audioOnly"))
                    if (room.clients.isEmpty()) {
                        room.password = msg.optString("password")
                        room.locked = msg.optBoolean("createLocked")
                        room.waitingRoom = msg.optBoolean("createWaiting")
                        room.welcome(c)
                    } else if (room.password.isNotEmpty() && msg.optString("password") != room.password) {
                        c.send(JSONObject().put("type", "error").put("message", "Oda şifresi hatalı"))
                    } else if (room.locked) {
                        c.send(JSONObject().put("type", "error").put("message", "Bu oda kilitli"))
                    } else if (room.waitingRoom) {
                        room.waiting[c.id] = c
                        c.send(JSONObject().put("type", "waiting"))
                        room.clients[room.hostId]?.send(JSONObject().put("type", "waiting_list").put("waiting", room.waitingList()))
                    } else room.welcome(c)
                }
                "state" -> if (room.clients.containsKey(c.id)) {
                    listOf("mic", "cam", "screen", "hand", "audioOnly", "speaking").filter { msg.has(it) }.forEach { c.state.put(it, msg.get(it)) }
                    if (msg.has("name")) c.name = msg.optString("name")
                    room.broadcast(JSONObject().put("type", "peer_state").put("peer", c.json()), except = c.id)
                }
                "signal" -> room.clients[msg.optString("to")]?.send(JSONObject().put("type", "signal").put("from", c.id).put("data", msg.opt("data")))
                "chat" -> {
                    val m = JSONObject().put("type", "chat").put("id", UUID.randomUUID().toString().take(8)).put("from", c.id)
                        .put("name", c.name).put("text", msg.optString("text")).put("ts", System.currentTimeMillis())
                    room.chat.put(m)
                    room.broadcast(m)
                }
                "reaction" -> room.broadcast(JSONObject().put("type", "reaction").put("from", c.id).put("name", c.name).put("emoji", msg.optString("emoji")))
                "poll_create" -> {
                    val id = UUID.randomUUID().toString().take(8)
                    room.polls[id] = JSONObject().put("id", id).put("question", msg.optString("question")).put("by", c.name)
                        .put("options", msg.optJSONArray("options") ?: JSONArray()).put("votes", JSONObject()).put("ts", System.currentTimeMillis())
                    room.broadcast(JSONObject().put("type", "poll_update").put("polls", room.pollList()))
                }
                "poll_vote" -> room.polls[msg.optString("pollId")]?.let { p ->
                    val option = msg.optInt("option", -1)
                    if (option !in 0 until (p.optJSONArray("options")?.length() ?: 0)) return
                    p.getJSONObject("votes").put(c.id, option)
                    room.broadcast(JSONObject().put("type", "poll_update").put("polls", room.pollList()))
                }
                "note_update" -> {
                    room.notes = msg.optString("text")
                    room.broadcast(JSONObject().put("type", "note_update").put("text", room.notes), except = c.id)
                }
                "host_action" -> if (c.id == room.hostId) hostAction(room, c, msg.optString("action"), msg.optString("target"))
            }
        }

        private fun hostAction(room: Room, host: Client, action: String, target: String) {
            when (action) {
                "kick" -> room.clients[target]?.let {
                    it.send(JSONObject().put("type", "kicked").put("by", host.name))
                    it.socket.close(1000, "kicked")
                }
                "mute_all" -> room.broadcast(JSONObject().put("type", "mute_request").put("by", host.name), except = host.id)
                "lock", "unlock" -> { room.locked = action == "lock"; room.broadcast(room.settings()) }
                "admit" -> room.waiting.remove(target)?.let {
                    room.welcome(it)
                    host.send(JSONObject().put("type", "waiting_list").put("waiting", room.waitingList()))
                }
            }
        }
    }
}

fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 8765)
    server.start()
    println("Stub server on ${server.url}")
    Thread.currentThread().join()
}
