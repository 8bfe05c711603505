/*
 * Runs a small meeting room over the local network. A device can host a WebSocket signalling
 * server on a plain TCP socket and advertise it through NSD, and other devices browse NSD to list
 * the rooms they find. startHosting binds a free port and accepts connections on a cached pool.
 * Each connection performs the HTTP upgrade by hand, then reads frames and passes the JSON
 * messages to handleMessage. Joined connections live in clients and receive broadcasts; the first
 * joiner becomes host, and the role moves to a remaining peer when the host leaves. All of this is
 * single shared state, so startHosting resets it and stopHosting closes the sockets and the NSD
 * registration.
 */
package `fun`.bririvik.meet

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object LanMeetManager {

    /**
     * DNS-SD service type used both to register the hosted room and to browse for rooms, so both
     * sides must agree on it.
     */
    private const val SERVICE_TYPE = "_domeet._tcp."

    // ── HOSTING ────────────────────────────────────────────────────────────────
    private val pool: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Only connections that have completed a join, keyed by their peer id; broadcasts and signal
     * relays look peers up here.
     */
    private val clients = ConcurrentHashMap<String, ClientConn>()
    // Every open connection, joined or not, so that stopping the host closes them all.
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    /**
     * Set by startHosting and cleared by stopHosting; closing it makes the accept loop's accept()
     * throw, which ends that loop.
     */
    private var serverSocket: ServerSocket? = null
    private var serverPort = 0
    /**
     * Normalized room code, sent back in the welcome message and used in the advertised service
     * name.
     */
    private var hostedCode = ""
    @Volatile private var roomLocked = false
    @Volatile private var roomPassword = ""
    @Volatile private var roomNotes = ""

    /**
     * Peer id allowed to run host_action; empty means no one has joined yet, so the next joiner
     * takes the role.
     */
    @Volatile private var hostId = ""

    // ── DISCOVERY ──────────────────────────────────────────────────────────────
    val discoveredRooms: SnapshotStateList<LanRoom> = mutableStateListOf<LanRoom>()
    /**
     * Shared by registration and discovery; whichever of them ran last sets it, and both stop
     * paths use it to unregister.
     */
    private var nsdManager: NsdManager? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var registrationListener: NsdManager.RegistrationListener? = null

    // ── IP adresi ──────────────────────────────────────────────────────────────
    fun localIp(): String = runCatching {
        val ifaces = NetworkInterface.getNetworkInterfaces()
        while (ifaces.hasMoreElements()) {
            val iface = ifaces.nextElement()
            if (!iface.isUp || iface.isLoopback) continue
            val addrs = iface.inetAddresses
            while (addrs.hasMoreElements()) {
                val a = addrs.nextElement()
                // runCatching is inline, so this return leaves localIp directly with the address.
                if (a is Inet4Address && !a.isLoopbackAddress) return a.hostAddress ?: continue
            }
        }
        "127.0.0.1"
    }.getOrDefault("127.0.0.1")

    // ── HOST ───────────────────────────────────────────────────────────────────
    fun startHosting(context: Context, code: String, password: String = ""): Pair<String, Int>? {
        // Called first so that a second host session never leaves the previous server, sockets or
        // NSD registration running.
        stopHosting()
        hostedCode = RoomCode.normalize(code)
        roomPassword = password
        roomLocked = false
        roomNotes = ""
        hostId = ""
        // Port 0 lets the system pick a free port; if binding fails, hosting is not started and
        // the caller gets null.
        val ss = runCatching { ServerSocket(0) }.getOrNull() ?: return null
        serverSocket = ss
        serverPort = ss.localPort
        pool.execute {
            while (!ss.isClosed) {
                // accept() throws once the server socket is closed, and runCatching turns that
                // into null, which breaks the loop.
                val s = runCatching { ss.accept() }.getOrNull() ?: break
                pool.execute { handleSocket(s) }
            }
        }
        registerNsd(context, hostedCode, serverPort)
        return localIp() to serverPort
    }

    fun stopHosting() {
        runCatching { registrationListener?.let { nsdManager?.unregisterService(it) } }
        registrationListener = null
        // Closing each client socket makes its reader thread fail, and its finally block then
        // removes it and broadcasts peer_left.
        clients.values.forEach { runCatching { it.socket.close() } }
        clients.clear()
        runCatching { serverSocket?.close() }
        // Also closes connections that never joined, which are not held in clients.
        sockets.forEach { runCatching { it.close() } }
        serverSocket = null
        serverPort = 0
        // hostId, password, lock and notes are left as they are here; startHosting resets them
        // before the next session.
        hostedCode = ""
    }

    private fun registerNsd(context: Context, code: String, port: Int) {
        runCatching {
            val nm = context.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
            nsdManager = nm
            val info = NsdServiceInfo().apply {
                // The name is a fixed prefix plus the room code; discovery filters on this prefix
                // and strips it to recover the code.
                serviceName = "DoMeet-$code"
                serviceType = SERVICE_TYPE
                this.port = port
            }
            // Every callback is empty, so a registration failure is silent and hosting goes on
            // without being advertised.
            val l = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {}
                override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
                override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {}
                override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
            }
            registrationListener = l
            nm.registerService(info, NsdManager.PROTOCOL_DNS_SD, l)
        }
    }

    // ── DISCOVERY ──────────────────────────────────────────────────────────────
    fun startDiscovery(context: Context) {
        // Does nothing while the stored LAN discovery preference is off.
        if (!MeetStore.prefs.lanDiscovery) return
        // Stops any earlier browse so that only one discovery listener is active at a time.
        stopDiscovery()
        runCatching {
            val nm = context.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
            nsdManager = nm
            val l = object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onDiscoveryStarted(regType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onServiceFound(service: NsdServiceInfo) {
                    // Ignores services that do not carry the room prefix, since other apps may use
                    // the same service type.
                    if (!service.serviceName.startsWith("DoMeet-")) return
                    resolveService(nm, service)
                }
                override fun onServiceLost(service: NsdServiceInfo) {
                    // Removes every listed room whose code matches, even if it was resolved at a
                    // different address.
                    val code = service.serviceName.removePrefix("DoMeet-")
                    discoveredRooms.removeAll { it.code == code }
                }
            }
            discoveryListener = l
            nm.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, l)
        }
    }

    @Suppress("DEPRECATION")
    private fun resolveService(nm: NsdManager, service: NsdServiceInfo) {
        runCatching {
            nm.resolveService(service, object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
                override fun onServiceResolved(info: NsdServiceInfo) {
                    // A room is listed only after its address resolves; a missing host address
                    // drops it.
                    val host = info.host?.hostAddress ?: return
                    val code = info.serviceName.removePrefix("DoMeet-")
                    if (code.isBlank()) return
                    val room = LanRoom(code, host, info.port, "Yerel Ağ Odası")
                    // Removing before inserting keeps one entry per code, and inserting at index 0
                    // puts the latest resolved room first.
                    discoveredRooms.removeAll { it.code == code }
                    discoveredRooms.add(0, room)
                }
            })
        }
    }

    fun stopDiscovery() {
        // discoveredRooms is left as it is, so rooms found earlier stay listed after discovery
        // stops.
        runCatching { discoveryListener?.let { nsdManager?.stopServiceDiscovery(it) } }
        discoveryListener = null
    }

    // ── WEBSOCKET HANDSHAKE + MESSAGE LOOP ─────────────────────────────────────
    private fun handleSocket(sock: Socket) {
        var conn: ClientConn? = null
        // Registered before the handshake so that stopHosting can close this socket even while it
        // waits here.
        sockets.add(sock)
        try {
            // Zero means reads block with no timeout, so an idle peer keeps its thread until the
            // socket closes.
            sock.soTimeout = 0
            val input = BufferedInputStream(sock.getInputStream())
            val out = sock.getOutputStream()

            // HTTP WebSocket upgrade el sıkışma (yalnız bu kısım satır tabanlı).
            val reqBytes = ByteArray(4096)
            // Reads one byte at a time until the blank line (CRLF CRLF) or 4096 bytes. The
            // buffered stream is reused for frames, so bytes read ahead past the header are not
            // lost.
            var n = 0
            while (n < reqBytes.size) {
                val b = input.read()
                if (b == -1) return
                reqBytes[n++] = b.toByte()
                if (n >= 4 && reqBytes[n - 4] == '\r'.code.toByte() && reqBytes[n - 3] == '\n'.code.toByte() &&
                    reqBytes[n - 2] == '\r'.code.toByte() && reqBytes[n - 1] == '\n'.code.toByte()) break
            }
            val request = String(reqBytes, 0, n, Charsets.UTF_8)
            // A request without a Sec-WebSocket-Key header is dropped without any reply.
            val key = request.split("\r\n")
                .firstOrNull { it.startsWith("Sec-WebSocket-Key:", ignoreCase = true) }
                ?.substringAfter(":")?.trim() ?: return
            // The accept value is the Base64 SHA-1 of the client key joined with WS_MAGIC; clients
            // check it before switching to frames.
            val accept = MessageDigest.getInstance("SHA-1")
                .digest((key + WS_MAGIC).toByteArray(Charsets.UTF_8))
                .let { Base64.getEncoder().encodeToString(it) }
            out.write(
                ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                    "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray(Charsets.UTF_8),
            )
            out.flush()

            // Kare (frame) döngüsü el sıkışmayla aynı tamponlu akıştan okur.
            val peerId = UUID.randomUUID().toString().take(12)
            // conn is set only after a successful handshake, so finally sends peer_left only for
            // upgraded connections.
            val c = ClientConn(peerId, sock, out).also { conn = it }
            val dis = DataInputStream(input)
            while (!c.closed) {
                val b0 = dis.readUnsignedByte()
                val opcode = b0 and 0x0F
                val b1 = dis.readUnsignedByte()
                // Bit 0x80 of the second byte marks a masked payload; the low 7 bits give the
                // length, or 126 and 127 select 2-byte and 8-byte extended lengths. Example: 0xFE
                // gives masked with length 126, so the next two bytes hold the real length.
                val masked = (b1 and 0x80) != 0
                var len = (b1 and 0x7F).toLong()
                if (len == 126L) len = dis.readUnsignedShort().toLong()
                else if (len == 127L) len = dis.readLong()
                // Ends the connection on any frame over 256 KB, so the buffer below never exceeds
                // that size.
                if (len > 262144L) break // 256 KB sınır
                val mask = if (masked) ByteArray(4).also { dis.readFully(it) } else null
                val payload = ByteArray(len.toInt()); dis.readFully(payload)
                // Unmasking XORs each byte with mask byte i mod 4, e.g. byte 5 uses mask[1].
                if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i and 3].toInt()).toByte()
                // Only close, ping and text are handled; continuation, binary and pong frames are
                // read and then dropped.
                when (opcode) {
                    0x8 -> break // close
                    // Holds the same monitor as sendJson so that this pong cannot interleave with
                    // a JSON frame sent from another thread.
                    0x9 -> runCatching { synchronized(c) { out.write(byteArrayOf(0x8A.toByte(), payload.size.toByte()) + payload); out.flush() } } // pong
                    0x1 -> {
                        // Text that is not a JSON object is skipped and the connection stays open.
                        val json = runCatching { JSONObject(String(payload, Charsets.UTF_8)) }.getOrNull() ?: continue
                        handleMessage(c, json)
                    }
                }
            }
        } catch (_: Exception) {
        } finally {
            // Runs on any exit (close frame, size limit, read error or kick) and tells the
            // remaining peers the current hostId.
            conn?.let { c ->
                c.closed = true
                clients.remove(c.id)
                // ConcurrentHashMap has no join order, so the new host is whichever remaining key
                // comes first, or none if the room is empty.
                if (hostId == c.id) hostId = clients.keys.firstOrNull() ?: ""
                broadcast(JSONObject().apply { put("type", "peer_left"); put("id", c.id); put("hostId", hostId) })
            }
            runCatching { sock.close() }
            sockets.remove(sock)
        }
    }

    private fun handleMessage(conn: ClientConn, msg: JSONObject) {
        // Until a connection has joined, it may only join or ping.
        if (!clients.containsKey(conn.id) && msg.optString("type") != "join" && msg.optString("type") != "ping") return
        when (msg.optString("type")) {
            "join" -> {
                // Oda kilitliyse ve halihazırda katılımcı varsa reddet.
                if (roomLocked && clients.isNotEmpty()) {
                    conn.sendJson(JSONObject().put("type", "error").put("code", "locked").put("message", "Bu oda kilitli"))
                    return
                }
                // Şifreli oda: şifre tutmuyorsa reddet.
                val pw = msg.optString("password")
                if (roomPassword.isNotEmpty() && clients.isNotEmpty() && pw != roomPassword) {
                    conn.sendJson(JSONObject().put("type", "error").put("code", "bad_password").put("message", "Oda şifresi hatalı"))
                    return
                }
                // The display name is cut to 36 characters; mic and cam default to on when
                // missing.
                conn.name = msg.optString("name", "Katılımcı").take(36)
                conn.mic = msg.optBoolean("mic", true); conn.cam = msg.optBoolean("cam", true)
                conn.audioOnly = msg.optBoolean("audioOnly", false)
                if (hostId.isEmpty()) hostId = conn.id
                clients[conn.id] = conn
                // The peer list excludes the newcomer itself.
                val peers = JSONArray(); clients.values.filter { it.id != conn.id }.forEach { peers.put(it.publicJson()) }
                // Yeni katılana eşleri, oda durumunu ve not belgesini tek seferde ver.
                val chat = JSONArray()
                val polls = JSONArray()
                val waiting = JSONArray()
                // Chat, polls and waiting are always sent empty and waitingRoom is always false;
                // only the notes text is carried over from the room.
                conn.sendJson(JSONObject().put("type", "welcome").put("id", conn.id).put("room", hostedCode).put("hostId", hostId).put("locked", roomLocked).put("waitingRoom", false).put("peers", peers)
                    .put("chat", chat).put("polls", polls).put("notes", roomNotes).put("waiting", waiting))
                broadcast(JSONObject().put("type", "peer_joined").put("peer", conn.publicJson()), exclude = conn.id)
            }
            "state" -> {
                // Only the keys present in the message change; the others keep their last values
                // before the update goes to the other peers.
                if (msg.has("mic")) conn.mic = msg.optBoolean("mic")
                if (msg.has("cam")) conn.cam = msg.optBoolean("cam")
                if (msg.has("screen")) conn.screen = msg.optBoolean("screen")
                if (msg.has("hand")) conn.hand = msg.optBoolean("hand")
                if (msg.has("speaking")) conn.speaking = msg.optBoolean("speaking")
                if (msg.has("audioOnly")) conn.audioOnly = msg.optBoolean("audioOnly")
                broadcast(JSONObject().put("type", "peer_state").put("peer", conn.publicJson()), exclude = conn.id)
            }
            "signal" -> {
                // Eş-eş sinyali hedefe ilet.
                clients[msg.optString("to")]?.sendJson(JSONObject().put("type", "signal").put("from", conn.id).put("data", msg.opt("data")))
            }
            "reaction" -> {
                // Cuts the emoji to 8 characters and ignores empty reactions; the reaction is also
                // echoed back to the sender.
                val emoji = msg.optString("emoji").take(8).ifEmpty { return }
                broadcast(JSONObject().put("type", "reaction").put("from", conn.id).put("name", conn.name).put("emoji", emoji))
            }
            "chat" -> {
                // Mesaj gönder.
                val text = msg.optString("text").trim().take(1000)
                if (text.isEmpty()) return
                // Every chat line gets an 8-character random id and the server's clock as ts, and
                // goes to everyone, the sender included.
                broadcast(JSONObject().put("type", "chat").put("id", UUID.randomUUID().toString().take(8)).put("from", conn.id).put("name", conn.name).put("text", text).put("ts", System.currentTimeMillis()))
            }
            "note_update" -> {
                // Ortak not belgesi: sunucuda tut, diğerlerine yay (son yazan kazanır).
                roomNotes = msg.optString("text").take(4000)
                broadcast(JSONObject().put("type", "note_update").put("text", roomNotes).put("by", conn.name), exclude = conn.id)
            }
            "host_action" -> {
                // Yalnız ev sahibi (host) çıkarma/sessize alma/kilitleme gibi moderasyon yapar.
                if (conn.id != hostId) return
                when (msg.optString("action")) {
                    "kick" -> {
                        val target = clients[msg.optString("target")] ?: return
                        target.sendJson(JSONObject().put("type", "kicked").put("by", conn.name))
                        // Closing the socket ends the target's reader loop, and its finally block
                        // broadcasts peer_left.
                        runCatching { target.socket.close() }
                    }
                    "mute_all" -> broadcast(JSONObject().put("type", "mute_request").put("by", conn.name), exclude = conn.id)
                    "lock" -> { roomLocked = true; broadcast(JSONObject().put("type", "room_settings").put("locked", true).put("waitingRoom", false).put("hostId", hostId)) }
                    "unlock" -> { roomLocked = false; broadcast(JSONObject().put("type", "room_settings").put("locked", false).put("waitingRoom", false).put("hostId", hostId)) }
                }
            }
            "ping" -> conn.sendJson(JSONObject().put("type", "pong"))
        }
    }

    private fun broadcast(json: JSONObject, exclude: String? = null) {
        // A peer whose sendJson failed earlier is marked closed and skipped.
        clients.values.forEach { if (it.id != exclude) it.sendJson(json) }
    }

    private class ClientConn(val id: String, val socket: Socket, val out: OutputStream) {
        var name = "Katılımcı"; var mic = true; var cam = true; var screen = false; var hand = false
        var speaking = false; var audioOnly = false
        /**
         * Taken when the connection is upgraded, not when it joins.
         */
        val joinedAt = System.currentTimeMillis()
        /**
         * Set on a failed write or when the connection ends; it stops both the reader loop and
         * further sends.
         */
        @Volatile var closed = false
        fun publicJson() = JSONObject().put("id", id).put("name", name).put("mic", mic).put("cam", cam).put("screen", screen).put("hand", hand).put("speaking", speaking).put("audioOnly", audioOnly).put("joinedAt", joinedAt)
        @Synchronized fun sendJson(obj: JSONObject) {
            if (closed) return
            runCatching {
                val bytes = obj.toString().toByteArray(Charsets.UTF_8)
                val len = bytes.size
                // Unmasked text frames with the shortest length form. For example, 100 bytes gives
                // header 0x81,100 and 300 bytes gives 0x81,126,1,44, since 300 = 1×256 + 44.
                val header: ByteArray = if (len < 126) {
                    byteArrayOf(0x81.toByte(), len.toByte())
                } else if (len < 65536) {
                    byteArrayOf(0x81.toByte(), 126, (len ushr 8).toByte(), (len and 0xFF).toByte())
                } else {
                    byteArrayOf(
                        0x81.toByte(), 127, 0, 0, 0, 0,
                        (len ushr 24).toByte(), (len ushr 16).toByte(),
                        (len ushr 8).toByte(), (len and 0xFF).toByte(),
                    )
                }
                out.write(header); out.write(bytes); out.flush()
            }.onFailure { closed = true }
        }
    }

    /**
     * Fixed GUID from the WebSocket handshake, appended to the client key before hashing.
     */
    private const val WS_MAGIC = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
}
