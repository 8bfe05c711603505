/*
 * Runs one meeting session as a singleton. joinRoom resets the Compose-observable state, sets up
 * audio, builds the WebRTC factory and local tracks, then opens a WebSocket either to the
 * configured server or to a LAN host and sends a join message. Incoming socket messages are posted
 * to the main thread and dispatched by handleServerMessage, which updates participants, chat,
 * polls, notes and waiting guests and drives negotiation: after welcome this client offers to
 * every peer already present, and later joiners offer to it and are answered in
 * handleWebRtcSignal. Controls change local flags, enable or swap tracks on every PeerConnection
 * and broadcast a state message. leaveRoom tears everything down, while socket drops are retried
 * up to six times before leaving.
 */
package `fun`.bririvik.meet

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import `fun`.bririvik.kit.DoPopup
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

// ── Tek noktadan toplantı motoru: Camera2 + PeerConnectionFactory + backend WebSocket sinyalleme ──
object MeetEngine {
    /**
     * Main-thread handler that receives socket messages, remote video tracks, reconnect retries,
     * reaction expiry and the call timer, so the observable fields below change on the main
     * thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A read timeout of zero turns off the read timeout so a quiet signalling socket stays open;
     * the 20 second ping keeps it alive, and a dead link surfaces as onFailure, which starts the
     * reconnect logic.
     */
    private val okHttp = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    // Bağlantı & katılım durumu
    var status by mutableStateOf(ConnectionStatus.IDLE); private set
    /**
     * Normalized code set by joinRoom. leaveRoom does not clear it. It is used in the WebSocket
     * path, the room history and the recording file name.
     */
    var roomCode by mutableStateOf(""); private set
    /**
     * Id the server assigns in welcome. It stays empty until then, which keeps isHost false and
     * makes the local snapshot use a placeholder id.
     */
    var localPeerId by mutableStateOf(""); private set
    /**
     * Taken from welcome, and refreshed by peer_left and room_settings; updateHostFlags compares
     * participant ids against it.
     */
    var hostPeerId by mutableStateOf(""); private set
    /**
     * Trimmed, given a default when blank and cut to 36 characters by joinRoom; sent in join and
     * state messages.
     */
    var displayName by mutableStateOf("Kullanıcı"); private set

    // Yerel toggle durumları
    var micEnabled by mutableStateOf(true); private set
    /**
     * Forced to false whenever audio-only mode is switched on.
     */
    var camEnabled by mutableStateOf(true); private set
    /**
     * True only while the screen track has replaced the camera track in the outgoing video
     * senders.
     */
    var screenSharing by mutableStateOf(false); private set
    var handRaised by mutableStateOf(false); private set
    /**
     * When on, the camera is off and every remote video track is disabled.
     */
    var audioOnly by mutableStateOf(false); private set
    /**
     * Picks the camera side when capture starts; flipCamera toggles it together with the live
     * capturer.
     */
    var frontCamera by mutableStateOf(true); private set
    /**
     * Width, height and frame rate used by startCameraCapture and setQuality.
     */
    var videoQuality by mutableStateOf(VideoQuality.MEDIUM); private set
    /**
     * Last requested route. setupAudio overwrites it on every join.
     */
    var audioRoute by mutableStateOf(AudioRoute.SPEAKER); private set
    /**
     * Only switched between GRID and SPOTLIGHT by toggleLayout.
     */
    var layout by mutableStateOf(CallLayout.GRID); private set
    /**
     * Publicly writable. It is cleared on join, on leave and when the pinned peer leaves.
     */
    var pinnedPeerId by mutableStateOf<String?>(null)

    // Oda ayarları
    var roomLocked by mutableStateOf(false); private set
    /**
     * Mirrors the server like roomLocked; host actions that change it go through hostAction.
     */
    var waitingRoomEnabled by mutableStateOf(false); private set

    // İstatistik
    var elapsedSeconds by mutableLongStateOf(0L); private set

    /**
     * After welcome the local participant is first and the others follow in server order. Entries
     * are replaced, never changed in place, so Compose sees each update.
     */
    val participants = mutableStateListOf<Participant>()
    /**
     * welcome replaces the whole history; each chat message appends one entry.
     */
    val chatMessages = mutableStateListOf<ChatMessage>()
    /**
     * Replaced as a whole from every poll list the server sends.
     */
    val polls = mutableStateListOf<PollItem>()
    /**
     * Short-lived reactions: at most 12 are kept, and each is removed about 3.2 seconds after it
     * arrives.
     */
    val reactions = mutableStateListOf<ReactionEvent>()
    /**
     * Replaced as a whole by welcome and by every waiting_list message.
     */
    val waitingGuests = mutableStateListOf<WaitingGuest>()

    /**
     * Set from the server, and set locally by updateNotes before it is sent, capped at 4000
     * characters.
     */
    var sharedNotes by mutableStateOf(""); private set

    /**
     * Last error text the server sent; joinRoom clears it.
     */
    var errorMessage by mutableStateOf<String?>(null); private set

    // WebRTC nesneleri
    var eglContext by mutableStateOf<EglBase.Context?>(null); private set
    /**
     * Camera track shared by the lobby preview and the call. It is null until capture starts and
     * again after releaseMedia.
     */
    var localVideoTrack by mutableStateOf<VideoTrack?>(null); private set
    /**
     * Remote video per peer id, filled from onTrack on the main thread and removed when that peer
     * leaves.
     */
    val remoteVideoTracks = mutableStateMapOf<String, VideoTrack>()

    /**
     * Created once by initWebRtc and then kept. While it is null, the track and connection
     * builders return without doing anything.
     */
    private var factory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null
    /**
     * Current signalling socket. It is replaced on each reconnect and set to null on leave, after
     * which sendSignal sends nothing.
     */
    private var webSocket: WebSocket? = null
    internal var appContext: Context? = null

    // Kamera / yerel medya
    private var cameraCapturer: CameraVideoCapturer? = null
    private var cameraSource: VideoSource? = null
    private var cameraTextureHelper: SurfaceTextureHelper? = null
    /**
     * Created once by ensureLocalAudioTrack; the mic toggle only enables or disables it.
     */
    private var localAudioTrack: AudioTrack? = null
    private var audioSource: AudioSource? = null

    // Ekran paylaşımı
    private var screenCapturer: VideoCapturer? = null
    private var screenSource: VideoSource? = null
    private var screenTextureHelper: SurfaceTextureHelper? = null
    private var screenVideoTrack: VideoTrack? = null

    /**
     * One connection per remote peer id. Entries are added in createPeerConnection and removed on
     * peer_left or leave.
     */
    private val peerConnections = ConcurrentHashMap<String, PeerConnection>()

    // Yeniden bağlanma
    private var intentionalLeave = false
    /**
     * Counts retries since the socket last opened; after 6 retries a further drop leaves the room.
     */
    internal var reconnectAttempts = 0

    // Katılım parametreleri
    internal var joinPassword = ""
    /**
     * This flag and the next are sent as createLocked and createWaiting on every join.
     */
    internal var joinCreateLocked = false
    internal var joinCreateWaiting = false
    /**
     * With a known address and port, connectWebSocket targets the LAN host instead of the
     * configured server.
     */
    var isLanRoom by mutableStateOf(false); private set
    var lanHostAddress by mutableStateOf(""); private set
    /**
     * 0 means no LAN port is known, which makes connectWebSocket use the server URL.
     */
    var lanHostPort by mutableIntStateOf(0); private set

    // Bildirimler
    var unreadChatCount by mutableIntStateOf(0); private set

    // Ses kaydı
    var isRecordingAudio by mutableStateOf(false); private set
    /**
     * Path of the latest recording that started; it is kept after the recording stops.
     */
    var lastRecordingPath by mutableStateOf<String?>(null); private set
    /**
     * Non-null only between a successful start and stopAudioRecording.
     */
    private var mediaRecorder: MediaRecorder? = null

    // Toplantı süresi için zamanlayıcı
    private var callStartedAt = 0L
    /**
     * Highest participant count in this call. It starts at 1 for the local user and is stored with
     * the room history on leave.
     */
    private var peakParticipants = 1

    // Ses yönlendirme için AudioManager başlangıç durumu
    private var audioManager: AudioManager? = null
    /**
     * Audio mode saved by setupAudio and restored by teardownAudio.
     */
    private var previousAudioMode = AudioManager.MODE_NORMAL
    /**
     * Kept so that teardownAudio can abandon the same focus request.
     */
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * Ticks once a second while in a call. Example: 65,400 ms after callStartedAt, elapsedSeconds
     * becomes 65.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            // Once leaveRoom sets the status to IDLE or clears callStartedAt, the runnable stops
            // rescheduling itself.
            if (isInCall && callStartedAt > 0L) {
                elapsedSeconds = (System.currentTimeMillis() - callStartedAt) / 1000L
                val c = appContext
                // The notification is refreshed on every tick, but only when the app keeps calls
                // alive in the background.
                if (c != null && MeetStore.prefs.keepInBackground) MeetCallService.updateNotification(c)
                mainHandler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * The empty-id check stops two empty ids, as seen before welcome, from counting as a match.
     */
    val isHost: Boolean get() = localPeerId.isNotEmpty() && localPeerId == hostPeerId
    /**
     * Connecting, waiting and reconnecting count as in call, so the timer, reconnects and
     * stopLobbyPreview treat those phases like a live call.
     */
    val isInCall: Boolean get() = status == ConnectionStatus.CONNECTED || status == ConnectionStatus.CONNECTING || status == ConnectionStatus.WAITING || status == ConnectionStatus.RECONNECTING

    // ── Lobi önizlemesi: yerel kamerayı başlat ──
    fun startLobbyPreview(context: Context, useFront: Boolean = true, quality: VideoQuality = MeetStore.prefs.defaultQuality) {
        appContext = context.applicationContext
        frontCamera = useFront
        videoQuality = quality
        // Both calls do nothing on repeat: the factory is built only once, and capture does not
        // restart while a capturer exists, so a second preview keeps the first camera and format.
        initWebRtc(context.applicationContext)
        startCameraCapture(context.applicationContext, useFront, quality)
    }

    fun stopLobbyPreview() {
        // While a call is running the preview's tracks are the call's tracks, so leaving the lobby
        // must not release them.
        if (!isInCall) {
            releaseMedia()
        }
    }

    // ── Odaya katıl ──
    fun joinRoom(
        context: Context,
        code: String,
        name: String,
        mic: Boolean,
        cam: Boolean,
        audioOnlyMode: Boolean,
        password: String = "",
        createLocked: Boolean = false,
        createWaiting: Boolean = false,
        lanMode: Boolean = false,
        lanHost: String = "",
        lanPort: Int = 0,
    ) {
        appContext = context.applicationContext
        // An invalid code stops here, before any call state has changed except appContext.
        val normalized = RoomCode.normalize(code)
        if (!RoomCode.isValid(normalized)) {
            DoPopup.show("Geçersiz oda kodu", isError = true)
            return
        }
        // A fresh join starts with a full reconnect budget and re-enables reconnecting after an
        // earlier leave.
        intentionalLeave = false
        reconnectAttempts = 0
        errorMessage = null
        roomCode = normalized
        // Example: "   " becomes the default name, and a 50 character name is cut to 36.
        displayName = name.trim().ifEmpty { "Katılımcı" }.take(36)
        micEnabled = mic
        // Audio-only mode forces the camera off even when cam is true.
        camEnabled = cam && !audioOnlyMode
        audioOnly = audioOnlyMode
        screenSharing = false
        handRaised = false
        joinPassword = password.trim().take(32)
        joinCreateLocked = createLocked
        joinCreateWaiting = createWaiting
        isLanRoom = lanMode
        lanHostAddress = lanHost
        lanHostPort = lanPort
        // Per-room collections are emptied so nothing from an earlier call shows before welcome
        // arrives.
        participants.clear()
        chatMessages.clear()
        polls.clear()
        reactions.clear()
        waitingGuests.clear()
        remoteVideoTracks.clear()
        sharedNotes = ""
        unreadChatCount = 0
        pinnedPeerId = null
        peakParticipants = 1
        // The clock starts at join, not at welcome, so the elapsed time includes the connecting
        // phase.
        callStartedAt = System.currentTimeMillis()
        elapsedSeconds = 0L
        // CONNECTING makes isInCall true, which the timer and handleSocketDrop both need.
        status = ConnectionStatus.CONNECTING

        // LAN mode with no host address means this device hosts. startHosting returns address and
        // port, or null, in which case the join is abandoned before any audio or WebRTC setup.
        if (lanMode && lanHost.isEmpty()) {
            val hosted = LanMeetManager.startHosting(context.applicationContext, normalized, joinPassword)
            if (hosted == null) {
                status = ConnectionStatus.IDLE
                DoPopup.show("Yerel ağ sunucusu başlatılamadı", isError = true)
                return
            }
            // Remembered so that leaveRoom stops the local server.
            hostingLan = true
            lanHostAddress = hosted.first
            lanHostPort = hosted.second
        } else {
            hostingLan = false
        }

        // Audio mode, focus and route are set before the WebRTC audio device module is created.
        setupAudio(context.applicationContext, audioOnlyMode)
        initWebRtc(context.applicationContext)
        ensureLocalAudioTrack()
        // The track is created once; its enabled flag follows the mic choice for this join.
        localAudioTrack?.setEnabled(micEnabled)
        if (camEnabled && !audioOnly) {
            // Capture starts only if the lobby preview has not already started it.
            if (localVideoTrack == null) startCameraCapture(context.applicationContext, frontCamera, videoQuality)
            localVideoTrack?.setEnabled(true)
        } else {
            // A preview track that already exists is muted when joining with the camera off.
            localVideoTrack?.setEnabled(false)
        }
        if (MeetStore.prefs.keepInBackground) {
            // The foreground service is used only when the background-call preference is on.
            MeetCallService.start(context.applicationContext)
        }
        // Removing the callback first keeps a rejoin from running two timers.
        mainHandler.removeCallbacks(timerRunnable)
        mainHandler.postDelayed(timerRunnable, 1000)
        // The socket opens last, so the tracks exist before any peer connection is built from the
        // welcome message.
        connectWebSocket()
    }

    /**
     * True only while this device runs the LAN server for the current call.
     */
    private var hostingLan = false

    private fun connectWebSocket() {
        // Cancelling the old socket keeps a reconnect from leaving two sockets open.
        webSocket?.cancel()
        val wsUrl = if (isLanRoom && lanHostAddress.isNotEmpty() && lanHostPort > 0) {
            "ws://$lanHostAddress:$lanHostPort/ws/$roomCode"
        } else {
            RoomCode.wsUrl(MeetStore.prefs.serverHost, roomCode)
        }
        val request = Request.Builder().url(wsUrl).build()
        webSocket = okHttp.newWebSocket(request, ConnectWebSocketListener())
        if (false) okHttp.newWebSocket(request, object : WebSocketListener() {
            // Runs on every open, so a reconnect rejoins with the current name, mic, camera and
            // password; screen and hand are always reported as false here.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val join = JSONObject()
                join.put("type", "join")
                join.put("name", displayName)
                join.put("mic", micEnabled)
                join.put("cam", camEnabled)
                join.put("screen", false)
                join.put("hand", false)
                join.put("audioOnly", audioOnly)
                join.put("joinPassword", joinPassword)
                join.put("createRoomLocked", joinCreateLocked)
                join.put("createWaitingRoom", joinCreateWaiting)
                join.put("lanMode", isLanRoom)
                webSocket.send(join.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Parsing and handling run on the main thread, where the observable state is
                // changed.
                mainHandler.post { handleServerMessage(JSONObject(text)) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Failures hop to the main thread so that reconnect bookkeeping and state changes
                // happen there.
                mainHandler.post {
                    handleSocketDrop()
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // A close started by the server is answered with the normal close code 1000.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                mainHandler.post { handleSocketDrop() }
            }
        })
    }

    internal fun handleSocketDrop() {
        // Drops after a deliberate leave, or outside a call, are ignored.
        if (intentionalLeave || !isInCall) return
        // Up to six retries, each scheduled later than the one before; reaching this branch marks
        // the call as reconnecting.
        if (reconnectAttempts < 6) {
            reconnectAttempts++
            status = ConnectionStatus.RECONNECTING
            // Retries wait 1500 ms times the attempt number: 1500, 3000, 4500, 6000, 7500, then
            // 9000 capped to 8000 ms.
            val delay = (1500L * reconnectAttempts).coerceAtMost(8000L)
            mainHandler.postDelayed({
                // Checked again because the user may leave during the delay.
                if (!intentionalLeave && isInCall) connectWebSocket()
            }, delay)
        } else {
            // Reached on the drop after the sixth retry; the user is told and the call is ended.
            DoPopup.show("Bağlantı koptu", isError = true)
            leaveRoom()
        }
    }

    internal fun handleServerMessage(msg: JSONObject) {
        // Dispatch by message type; types not listed are ignored.
        when (msg.optString("type")) {
            "error" -> {
                // Any server error ends the call, after the message is stored and shown.
                val message = msg.optString("message", "Odaya katılınamadı")
                errorMessage = message
                DoPopup.show(message, isError = true)
                leaveRoom()
            }

            "waiting" -> status = ConnectionStatus.WAITING

            "welcome" -> {
                // welcome carries this client's id, the host id, the room settings, the notes, the
                // current peers, the chat history, the polls and the waiting list.
                localPeerId = msg.optString("id")
                hostPeerId = msg.optString("hostId")
                roomLocked = msg.optBoolean("locked", false)
                waitingRoomEnabled = msg.optBoolean("waitingRoom", false)
                sharedNotes = msg.optString("notes", "")
                status = ConnectionStatus.CONNECTED
                // The list is rebuilt from scratch with the local user first, so a welcome after a
                // reconnect replaces stale entries.
                participants.clear()
                participants.add(localParticipantSnapshot())
                val peers = msg.optJSONArray("peers") ?: JSONArray()
                for (i in 0 until peers.length()) {
                    val part = parseParticipant(peers.getJSONObject(i))
                    participants.add(part)
                    // This client offers to every peer already present. An existing connection for
                    // the same id is returned unchanged, with no new offer.
                    createPeerConnection(part.id, isInitiator = true)
                }
                // Example: the local user plus 3 peers gives 4, which becomes the peak if it is
                // higher than before.
                peakParticipants = maxOf(peakParticipants, participants.size)
                chatMessages.clear()
                val chat = msg.optJSONArray("chat") ?: JSONArray()
                for (i in 0 until chat.length()) {
                    val c = chat.getJSONObject(i)
                    // A message counts as local when its sender id matches the id just assigned.
                    chatMessages.add(ChatMessage(c.optString("id"), c.optString("from"), c.optString("name"), c.optString("text"), c.optLong("ts"), c.optString("from") == localPeerId))
                }
                parsePolls(msg.optJSONArray("polls"))
                parseWaiting(msg.optJSONArray("waiting"))
                // Stores the room in history at welcome without a duration; leaveRoom later stores
                // the duration and the peak.
                MeetStore.recordRoom(roomCode, isLan = isLanRoom, lanHost = lanHostAddress, lanPort = lanHostPort)
                appContext?.let { MeetCallService.updateNotification(it) }
            }

            "peer_joined" -> {
                // A message without a peer object is ignored. Removing first keeps a re-announced
                // peer from appearing twice.
                val part = parseParticipant(msg.optJSONObject("peer") ?: return)
                participants.removeAll { it.id == part.id }
                participants.add(part)
                peakParticipants = maxOf(peakParticipants, participants.size)
                DoPopup.show("${part.name} katıldı")
                // Yeni gelen bağlanır; mevcutlar yeni geleni offer ile bekler
                appContext?.let { MeetCallService.updateNotification(it) }
            }

            "peer_left" -> {
                val id = msg.optString("id")
                val left = participants.firstOrNull { it.id == id }?.name
                // The host can change when the host leaves; without a hostId the current value is
                // kept.
                hostPeerId = msg.optString("hostId", hostPeerId)
                participants.removeAll { it.id == id }
                updateHostFlags()
                // The connection, the remote video and any pin for that peer are dropped together.
                closePeerConnection(id)
                remoteVideoTracks.remove(id)
                if (pinnedPeerId == id) pinnedPeerId = null
                if (left != null) DoPopup.show("$left ayrıldı")
                appContext?.let { MeetCallService.updateNotification(it) }
            }

            "peer_state" -> {
                val p = parseParticipant(msg.optJSONObject("peer") ?: return)
                // The entry is replaced when the id is known, otherwise the peer is appended.
                val idx = participants.indexOfFirst { it.id == p.id }
                if (idx >= 0) participants[idx] = p else participants.add(p)
            }

            "signal" -> {
                val from = msg.optString("from")
                // A signal without a data object is ignored; the data holds either an SDP or an
                // ICE candidate.
                val data = msg.optJSONObject("data") ?: return
                handleWebRtcSignal(from, data)
            }

            "chat" -> {
                // A missing id gets a random UUID and a missing timestamp gets the current time.
                // Only messages from other users raise the unread count.
                val m = ChatMessage(msg.optString("id").ifEmpty { UUID.randomUUID().toString() }, msg.optString("from"), msg.optString("name"), msg.optString("text"), msg.optLong("ts", System.currentTimeMillis()), msg.optString("from") == localPeerId)
                chatMessages.add(m)
                if (!m.isLocal) unreadChatCount++
            }

            "reaction" -> {
                val reaction = ReactionEvent(UUID.randomUUID().toString(), msg.optString("from"), msg.optString("name"), msg.optString("emoji"))
                reactions.add(reaction)
                // The oldest reaction is dropped beyond 12, and each one is removed by id after
                // 3200 ms.
                if (reactions.size > 12) reactions.removeAt(0)
                mainHandler.postDelayed({ reactions.removeAll { it.id == reaction.id } }, 3200)
            }

            "poll_update" -> parsePolls(msg.optJSONArray("polls"))

            "note_update" -> sharedNotes = msg.optString("text")

            "waiting_list" -> {
                val beforeCount = waitingGuests.size
                parseWaiting(msg.optJSONArray("waiting"))
                // The popup appears only when the list grew and this user is the host.
                if (waitingGuests.size > beforeCount && isHost) {
                    DoPopup.show("Bekleme odasında katılım isteği var")
                }
            }

            "room_settings" -> {
                // Keys that are missing keep their current values. The host flags are refreshed
                // because hostId may have moved.
                roomLocked = msg.optBoolean("locked", roomLocked)
                waitingRoomEnabled = msg.optBoolean("waitingRoom", waitingRoomEnabled)
                hostPeerId = msg.optString("hostId", hostPeerId)
                updateHostFlags()
            }

            "mute_request" -> {
                // Only a live mic is turned off; setMic also broadcasts the new state.
                if (micEnabled) {
                    setMic(false)
                    DoPopup.show("${msg.optString("by", "Yönetici")} mikrofonları kapattı")
                }
            }

            "kicked" -> {
                // Being removed by the host ends the call the same way as a local leave.
                DoPopup.show("${msg.optString("by", "Yönetici")} sizi odadan çıkardı", isError = true)
                leaveRoom()
            }
        }
    }

    /**
     * Missing fields fall back to defaults. isLocal and isHost are judged against the ids held
     * now, so peers parsed before welcome are never local.
     */
    private fun parseParticipant(o: JSONObject): Participant {
        val id = o.optString("id")
        return Participant(
            id = id,
            name = o.optString("name", "Katılımcı"),
            micEnabled = o.optBoolean("mic", true),
            camEnabled = o.optBoolean("cam", true),
            screenSharing = o.optBoolean("screen", false),
            handRaised = o.optBoolean("hand", false),
            speaking = o.optBoolean("speaking", false),
            audioOnly = o.optBoolean("audioOnly", false),
            isLocal = id == localPeerId,
            isHost = id == hostPeerId,
            joinedAt = o.optLong("joinedAt", System.currentTimeMillis()),
        )
    }

    private fun parsePolls(arr: JSONArray?) {
        // Cleared first, so a missing array leaves no polls.
        polls.clear()
        arr ?: return
        for (i in 0 until arr.length()) {
            val p = arr.getJSONObject(i)
            val options = mutableListOf<String>()
            val opts = p.optJSONArray("options") ?: JSONArray()
            for (j in 0 until opts.length()) options.add(opts.optString(j))
            val votes = mutableMapOf<String, Int>()
            val vObj = p.optJSONObject("votes")
            if (vObj != null) {
                val keys = vObj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // Votes are copied under whatever keys the server used, with non-numeric
                    // values read as 0.
                    votes[k] = vObj.optInt(k)
                }
            }
            polls.add(PollItem(p.optString("id"), p.optString("question"), p.optString("by"), options, votes, p.optLong("ts")))
        }
    }

    private fun parseWaiting(arr: JSONArray?) {
        // Cleared first, so a missing array empties the waiting list.
        waitingGuests.clear()
        arr ?: return
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            waitingGuests.add(WaitingGuest(o.optString("id"), o.optString("name", "Misafir"), o.optLong("joinedAt")))
        }
    }

    /**
     * Built from the current flags. Before welcome the id is a placeholder, and joinedAt is the
     * local join time.
     */
    private fun localParticipantSnapshot() = Participant(
        id = localPeerId.ifEmpty { "local" },
        name = displayName,
        micEnabled = micEnabled,
        camEnabled = camEnabled,
        screenSharing = screenSharing,
        handRaised = handRaised,
        speaking = false,
        audioOnly = audioOnly,
        isLocal = true,
        isHost = isHost,
        joinedAt = callStartedAt,
    )

    private fun updateLocalParticipantInList() {
        val idx = participants.indexOfFirst { it.isLocal }
        val snap = localParticipantSnapshot()
        // The existing local entry is replaced. If there is none, one is inserted at the front,
        // but only during a call.
        if (idx >= 0) participants[idx] = snap else if (isInCall) participants.add(0, snap)
    }

    /**
     * Only entries whose host flag differs are copied, which keeps Compose updates to the changed
     * rows.
     */
    private fun updateHostFlags() {
        for (i in participants.indices) {
            val p = participants[i]
            val target = p.id == hostPeerId
            if (p.isHost != target) participants[i] = p.copy(isHost = target)
        }
    }

    private fun broadcastLocalState() {
        // The local row is updated before sending, so the UI changes even when no socket is open.
        updateLocalParticipantInList()
        val msg = JSONObject()
        msg.put("type", "state")
        msg.put("mic", micEnabled)
        msg.put("cam", camEnabled)
        msg.put("screen", screenSharing)
        msg.put("hand", handRaised)
        msg.put("audioOnly", audioOnly)
        msg.put("name", displayName)
        sendSignal(msg)
    }

    fun sendSignal(obj: JSONObject) {
        // Does nothing while no socket exists; whether the send succeeded is ignored.
        webSocket?.send(obj.toString())
    }

    // ── Kontroller ──
    fun toggleMic() = setMic(!micEnabled)
    fun setMic(enabled: Boolean) {
        micEnabled = enabled
        // Mute and unmute only toggle the track, so no renegotiation happens.
        localAudioTrack?.setEnabled(enabled)
        broadcastLocalState()
        appContext?.let { MeetCallService.updateNotification(it) }
    }

    fun toggleCamera() {
        // From audio-only mode the camera button first leaves that mode and then turns the camera
        // on.
        if (audioOnly) {
            updateAudioOnly(false)
            setCamera(true)
            return
        }
        setCamera(!camEnabled)
    }

    fun setCamera(enabled: Boolean) {
        camEnabled = enabled
        // Capture is started lazily the first time the camera is enabled.
        if (enabled && localVideoTrack == null) {
            appContext?.let { startCameraCapture(it, frontCamera, videoQuality) }
        }
        localVideoTrack?.setEnabled(enabled)
        // The camera goes back into the senders only when enabling and no screen share is using
        // them; disabling only mutes the track.
        if (enabled && !screenSharing) replaceOutgoingVideoTrack(localVideoTrack)
        broadcastLocalState()
    }

    fun flipCamera() {
        // The flag flips first, so a later capture start uses the new side; errors from the
        // capturer are swallowed.
        frontCamera = !frontCamera
        try {
            cameraCapturer?.switchCamera(null)
        } catch (_: Throwable) {
        }
    }

    fun setQuality(quality: VideoQuality) {
        videoQuality = quality
        try {
            // Changes a running capture in place; with no capturer only the stored quality
            // changes.
            cameraCapturer?.changeCaptureFormat(quality.width, quality.height, quality.fps)
        } catch (_: Throwable) {
        }
    }

    fun updateAudioOnly(enabled: Boolean) {
        audioOnly = enabled
        // Turning audio-only on also turns off the camera and any screen share. Turning it off
        // does not re-enable the camera.
        if (enabled) {
            camEnabled = false
            localVideoTrack?.setEnabled(false)
            if (screenSharing) stopScreenShare()
        }
        // Remote video is disabled on entry and enabled on exit; a failing track does not stop the
        // loop.
        remoteVideoTracks.values.forEach { track ->
            try {
                track.setEnabled(!enabled)
            } catch (_: Throwable) {
            }
        }
        broadcastLocalState()
    }

    fun toggleHand() {
        handRaised = !handRaised
        broadcastLocalState()
    }

    fun toggleLayout() {
        // Only switches between the two layouts; nothing is sent to other participants.
        layout = if (layout == CallLayout.GRID) CallLayout.SPOTLIGHT else CallLayout.GRID
    }

    fun setRoute(route: AudioRoute) {
        // The chosen route is stored first, then applied through AudioManager, and the call
        // notification is refreshed.
        audioRoute = route
        applyAudioRoute(route)
        appContext?.let { MeetCallService.updateNotification(it) }
    }

    fun cycleAudioRoute() {
        // Speaker and earpiece alternate; from Bluetooth or wired the cycle goes back to the
        // speaker.
        audioRoute = when (audioRoute) {
            AudioRoute.SPEAKER -> AudioRoute.EARPIECE
            AudioRoute.EARPIECE -> AudioRoute.SPEAKER
            AudioRoute.BLUETOOTH, AudioRoute.WIRED -> AudioRoute.SPEAKER
        }
        setRoute(audioRoute)
    }

    fun clearUnreadChat() { unreadChatCount = 0 }

    fun sendChat(text: String) {
        // Text is trimmed and capped at 1000 characters, and empty text is dropped. chatMessages
        // grows only when a chat message arrives from the socket.
        val t = text.trim().take(1000)
        if (t.isEmpty()) return
        sendSignal(JSONObject().put("type", "chat").put("text", t))
    }

    fun sendReaction(emoji: String) {
        // The reaction shows locally only when a reaction message comes back over the socket.
        sendSignal(JSONObject().put("type", "reaction").put("emoji", emoji))
    }

    fun createPoll(question: String, options: List<String>) {
        val q = question.trim().take(180)
        // Example: the options "A", " ", "B" become "A", "B", which passes. At most 6 options of
        // up to 80 characters are kept, and a blank question or fewer than 2 options sends
        // nothing.
        val opts = options.map { it.trim().take(80) }.filter { it.isNotEmpty() }.take(6)
        if (q.isEmpty() || opts.size < 2) return
        val arr = JSONArray()
        opts.forEach { arr.put(it) }
        sendSignal(JSONObject().put("type", "poll_create").put("question", q).put("options", arr))
    }

    fun votePoll(pollId: String, optionIndex: Int) {
        // optionIndex is sent as given, without checking it against the options.
        sendSignal(JSONObject().put("type", "poll_vote").put("pollId", pollId).put("option", optionIndex))
    }

    fun updateNotes(text: String) {
        // The capped text is applied locally at once and then sent, so local edits show without
        // waiting for the server.
        sharedNotes = text.take(4000)
        sendSignal(JSONObject().put("type", "note_update").put("text", sharedNotes))
    }

    fun hostAction(action: String, targetId: String = "") {
        // Only the host may send; the server receives the action name and an optional target peer
        // id.
        if (!isHost) return
        sendSignal(JSONObject().put("type", "host_action").put("action", action).put("target", targetId))
    }

    // ── Ekran paylaşımı ──
    fun startScreenShare(context: Context, resultData: Intent) {
        appContext = context.applicationContext
        // The service is started before the capture is created.
        MeetCallService.startForScreenShare(context.applicationContext)
        runCatching {
            // Returns from the whole function, without a popup, when WebRTC is not set up.
            val f = factory ?: return
            val base = eglBase ?: return
            // Any earlier share is torn down, so only one screen pipeline exists.
            stopScreenShareInternal()
            val capturer = ScreenCapturerAndroid(resultData, object : MediaProjection.Callback() {
                override fun onStop() {
                    // Ending the projection from the system side runs the full stop on the main
                    // thread.
                    mainHandler.post { stopScreenShare() }
                }
            })
            val helper = SurfaceTextureHelper.create("DoMeetScreen", base.eglBaseContext)
            val src = f.createVideoSource(true)
            capturer.initialize(helper, context.applicationContext, src.capturerObserver)
            // Captured at 720 by 1280 and 15 frames per second, whatever videoQuality is set to.
            capturer.startCapture(720, 1280, 15)
            val track = f.createVideoTrack("domeet_screen_${UUID.randomUUID()}", src)
            track.setEnabled(true)
            screenCapturer = capturer
            screenTextureHelper = helper
            screenSource = src
            screenVideoTrack = track
            screenSharing = true
            // Existing connections switch their video sender to the screen; new connections pick
            // the screen track in createPeerConnection.
            replaceOutgoingVideoTrack(track)
            broadcastLocalState()
            DoPopup.show("Ekran paylaşımı başladı")
        }.onFailure { DoPopup.show("Ekran paylaşımı başlatılamadı", isError = true) }
    }

    fun stopScreenShare() {
        // Resources are always released; the flag, the senders and the broadcast change only if a
        // share was active. The senders switch first, while the screen track can still be found.
        if (screenSharing) {
            screenSharing = false
            // The camera comes back only if it was on; otherwise the senders carry no video.
            replaceOutgoingVideoTrack(if (camEnabled) localVideoTrack else null)
            broadcastLocalState()
            DoPopup.show("Ekran paylaşımı durduruldu")
        }
        stopScreenShareInternal()
    }

    /**
     * Each step is guarded on its own, so one failing dispose does not keep the rest from being
     * released.
     */
    private fun stopScreenShareInternal() {
        try {
            screenCapturer?.stopCapture()
        } catch (_: Throwable) {
        }
        try {
            screenCapturer?.dispose()
        } catch (_: Throwable) {
        }
        try {
            screenTextureHelper?.dispose()
        } catch (_: Throwable) {
        }
        try {
            screenVideoTrack?.dispose()
        } catch (_: Throwable) {
        }
        try {
            screenSource?.dispose()
        } catch (_: Throwable) {
        }
        screenCapturer = null
        screenTextureHelper = null
        screenVideoTrack = null
        screenSource = null
    }

    // ── Toplantı sesini cihaz depolamaya kaydet ──
    fun toggleAudioRecording(context: Context) {
        if (isRecordingAudio) {
            // A second call stops and finalizes the current recording.
            stopAudioRecording()
            DoPopup.show("Ses kaydı kaydedildi")
            return
        }
        // Falls back to internal storage when external app storage is unavailable; the folder is
        // created when missing.
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "kayitlar").apply { mkdirs() }
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
        // The name is the room code, or a fallback when empty, followed by a timestamp in the
        // pattern yyyyMMdd-HHmmss.
        val file = File(dir, "DoMeet-${roomCode.ifEmpty { "oda" }}-$stamp.m4a")
        runCatching {
            // The constructor that takes a Context exists from Android 12 on; older versions use
            // the deprecated one.
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
            // Records the voice communication input as AAC at 96 kbps and 44.1 kHz in an MPEG-4
            // file.
            recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setAudioEncodingBitRate(96000)
            recorder.setAudioSamplingRate(44100)
            recorder.setOutputFile(file.absolutePath)
            try {
                recorder.prepare()
                recorder.start()
            } catch (e: Exception) {
                recorder.release()
                throw e
            }
            // The fields are set only after start succeeds, so a failure leaves no recorder
            // stored.
            mediaRecorder = recorder
            isRecordingAudio = true
            lastRecordingPath = file.absolutePath
            DoPopup.show("Toplantı ses kaydı başladı")
        }.onFailure {
            isRecordingAudio = false
            DoPopup.show("Ses kaydı başlatılamadı", isError = true)
        }
    }

    private fun stopAudioRecording() {
        // With no recorder each step is skipped, and the flags are still cleared.
        try {
            mediaRecorder?.stop()
        } catch (_: Throwable) {
        }
        try {
            mediaRecorder?.release()
        } catch (_: Throwable) {
        }
        mediaRecorder = null
        isRecordingAudio = false
    }

    // ── Odadan ayrıl / oturumu kapat ──
    fun leaveRoom() {
        // The duration, room and peak are read before anything is reset, because they are stored
        // in history at the end.
        val durationSec = if (callStartedAt > 0) (System.currentTimeMillis() - callStartedAt) / 1000 else 0L
        val endedRoom = roomCode
        val endedPeakParticipants = peakParticipants
        // Set before the socket closes, so failures caused by the close do not reconnect.
        intentionalLeave = true
        mainHandler.removeCallbacks(timerRunnable)
        stopAudioRecording()
        stopScreenShareInternal()
        webSocket?.close(1000, "leave")
        webSocket = null
        // Each connection is closed and then disposed; errors are swallowed so every connection is
        // processed.
        peerConnections.values.forEach {
            try {
                it.close()
                it.dispose()
            } catch (_: Throwable) {
            }
        }
        peerConnections.clear()
        remoteVideoTracks.clear()
        // Releases the camera and mic tracks too, so a new lobby preview must start capture again.
        releaseMedia()
        teardownAudio()
        if (hostingLan) {
            LanMeetManager.stopHosting()
            hostingLan = false
        }
        appContext?.let { MeetCallService.stop(it) }
        // Calls shorter than 2 seconds are not stored; for example, a join lasting 1.5 seconds
        // leaves no history entry.
        if (endedRoom.isNotEmpty() && durationSec >= 2) {
            MeetStore.recordRoom(endedRoom, durationSec = durationSec, peakPeers = endedPeakParticipants, isLan = isLanRoom, lanHost = lanHostAddress, lanPort = lanHostPort)
        }
        // IDLE makes isInCall false, which ends the timer and blocks pending reconnects. Chat,
        // notes and the room code stay until the next join.
        status = ConnectionStatus.IDLE
        participants.clear()
        waitingGuests.clear()
        reactions.clear()
        screenSharing = false
        handRaised = false
        pinnedPeerId = null
        callStartedAt = 0L
        elapsedSeconds = 0L
    }

    // ── WebRTC altyapısı ──
    private fun initWebRtc(context: Context) {
        // Built only once per process; later calls return at once.
        if (factory != null) return
        runCatching {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).setEnableInternalTracer(false).createInitializationOptions())
            val base = EglBase.create()
            eglBase = base
            // Exposed so that video views can render with the same EGL context the codecs use.
            eglContext = base.eglBaseContext
            // Uses the hardware echo canceler and noise suppressor.
            val adm = JavaAudioDeviceModule.builder(context).setUseHardwareAcousticEchoCanceler(true).setUseHardwareNoiseSuppressor(true).createAudioDeviceModule()
            factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(base.eglBaseContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(base.eglBaseContext))
                .createPeerConnectionFactory()
            adm.release()
        }
    }

    private fun ensureLocalAudioTrack() {
        // Created at most once. If the factory is missing, no track is made and the mic toggles
        // have nothing to enable.
        if (localAudioTrack != null) return
        runCatching {
            val f = factory ?: return@runCatching
            val constraints = MediaConstraints()
            constraints.mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            constraints.mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
            constraints.mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            constraints.mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
            audioSource = f.createAudioSource(constraints)
            localAudioTrack = f.createAudioTrack("domeet_audio_${UUID.randomUUID()}", audioSource)
            localAudioTrack?.setEnabled(micEnabled)
        }
    }

    private fun startCameraCapture(context: Context, front: Boolean, quality: VideoQuality) {
        // The plain returns leave the function when WebRTC is not set up or a capturer already
        // runs, so a second start changes nothing.
        runCatching {
            val f = factory ?: return
            val base = eglBase ?: return
            if (cameraCapturer != null) return
            val enumerator = Camera2Enumerator(context)
            // Takes the first camera on the requested side, or else the first camera at all.
            // Example: a front camera is requested but only a back camera exists, so the back
            // camera is used.
            val deviceName = enumerator.deviceNames.firstOrNull { if (front) enumerator.isFrontFacing(it) else enumerator.isBackFacing(it) }
                ?: enumerator.deviceNames.firstOrNull() ?: return@runCatching
            val capturer = enumerator.createCapturer(deviceName, null) ?: return@runCatching
            val helper = SurfaceTextureHelper.create("DoMeetCam", base.eglBaseContext)
            val src = f.createVideoSource(capturer.isScreencast)
            capturer.initialize(helper, context, src.capturerObserver)
            capturer.startCapture(quality.width, quality.height, quality.fps)
            val track = f.createVideoTrack("domeet_video_${UUID.randomUUID()}", src)
            // The new track starts enabled or disabled to match the camera flag.
            track.setEnabled(camEnabled)
            cameraCapturer = capturer
            cameraTextureHelper = helper
            cameraSource = src
            localVideoTrack = track
        }
    }

    private fun releaseMedia() {
        // Capture stops before the capturer, helper, track and source are disposed, and then the
        // audio track and source; every step is guarded.
        try { cameraCapturer?.stopCapture() } catch (_: Throwable) {}
        try { cameraCapturer?.dispose() } catch (_: Throwable) {}
        try { cameraTextureHelper?.dispose() } catch (_: Throwable) {}
        try { localVideoTrack?.dispose() } catch (_: Throwable) {}
        try { cameraSource?.dispose() } catch (_: Throwable) {}
        try { localAudioTrack?.dispose() } catch (_: Throwable) {}
        try { audioSource?.dispose() } catch (_: Throwable) {}
        cameraCapturer = null
        cameraTextureHelper = null
        localVideoTrack = null
        cameraSource = null
        localAudioTrack = null
        audioSource = null
    }

    private fun iceServers(): List<PeerConnection.IceServer> {
        // Three fixed STUN servers are always used; a TURN server is added only when a URL is
        // configured.
        val list = mutableListOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
            PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
            PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer(),
        )
        val prefs = MeetStore.prefs
        if (prefs.turnUrl.isNotBlank()) {
            val builder = PeerConnection.IceServer.builder(prefs.turnUrl.trim())
            // The username and password are set only when present.
            if (prefs.turnUser.isNotBlank()) builder.setUsername(prefs.turnUser.trim())
            if (prefs.turnPass.isNotBlank()) builder.setPassword(prefs.turnPass)
            list.add(builder.createIceServer())
        }
        return list
    }

    private fun createPeerConnection(peerId: String, isInitiator: Boolean): PeerConnection? {
        val f = factory ?: return null
        // An existing connection is returned as is, so duplicate calls neither add tracks nor send
        // a second offer.
        if (peerConnections.containsKey(peerId)) return peerConnections[peerId]
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers()).apply {
            // Unified Plan uses transceivers, which is why tracks arrive through onTrack;
            // candidates keep being gathered after the first set.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        val pc = f.createPeerConnection(rtcConfig, PeerConnectionObserver(peerId)) ?: return null
        if (false) f.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                // Each local candidate is sent at once over signalling to this peer, from the
                // WebRTC callback thread.
                sendSignal(JSONObject().put("type", "signal").put("to", peerId).put("data", JSONObject().put("candidate", JSONObject().put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex).put("candidate", candidate.sdp))))
            }

            override fun onTrack(transceiver: RtpTransceiver) {
                // Only video tracks are stored; audio tracks are not kept here.
                val track = transceiver.receiver?.track()
                if (track is VideoTrack) {
                    track.setEnabled(!audioOnly)
                    mainHandler.post { remoteVideoTracks[peerId] = track }
                }
            }

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
                if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                    appContext?.let { MeetCallService.updateNotification(it) }
                }
            }

            override fun onSignalingChange(p0: PeerConnection.SignalingState?) {}
            override fun onIceConnectionChange(p0: PeerConnection.IceConnectionState?) {}
            override fun onIceConnectionReceivingChange(p0: Boolean) {}
            override fun onIceGatheringChange(p0: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidatesRemoved(p0: Array<out IceCandidate>?) {}
            override fun onAddStream(p0: MediaStream?) {}
            override fun onRemoveStream(p0: MediaStream?) {}
            override fun onDataChannel(p0: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
        }) ?: return null
        // Audio and video share one stream id. While sharing, the screen track is sent instead of
        // the camera.
        val streamIds = listOf("domeet_stream")
        localAudioTrack?.let { pc.addTrack(it, streamIds) }
        val videoToSend = if (screenSharing) screenVideoTrack else localVideoTrack
        videoToSend?.let { pc.addTrack(it, streamIds) }
        // Stored before the offer goes out, so the answer and candidates from this peer find the
        // connection.
        peerConnections[peerId] = pc
        if (isInitiator) {
            val constraints = MediaConstraints()
            constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
            // The offer asks to receive audio and video. The local description is set, and the
            // offer is sent without waiting for that set to finish.
            pc.createOffer(OfferSdpObserver(pc, peerId), constraints)
            if (false) pc.createOffer(object : SdpObserver {
                override fun onCreateSuccess(desc: SessionDescription) {
                    pc.setLocalDescription(SimpleSdpObserver(), desc)
                    sendSignal(JSONObject().put("type", "signal").put("to", peerId).put("data", JSONObject().put("sdp", JSONObject().put("type", desc.type.canonicalForm()).put("sdp", desc.description))))
                }
                override fun onCreateFailure(p0: String?) {}
                override fun onSetSuccess() {}
                override fun onSetFailure(p0: String?) {}
            }, constraints)
        }
        return pc
    }

    private fun handleWebRtcSignal(fromId: String, data: JSONObject) {
        // A signal from an unknown peer creates a non-offering connection, which is how the side
        // already in the room accepts a newcomer's offer.
        val pc = peerConnections[fromId] ?: createPeerConnection(fromId, isInitiator = false) ?: return
        val sdpObj = data.optJSONObject("sdp")
        if (sdpObj != null) {
            // Example: "offer" becomes OFFER and "answer" becomes ANSWER; an unknown type is
            // ignored.
            val type = runCatching { SessionDescription.Type.valueOf(sdpObj.optString("type").uppercase()) }.getOrNull()
            if (type != null) {
                pc.setRemoteDescription(SetRemoteSdpObserver(type, pc, fromId), SessionDescription(type, sdpObj.optString("sdp")))
                if (false) pc.setRemoteDescription(object : SdpObserver {
                    override fun onSetSuccess() {
                        // An answer is created only after a remote offer has been applied; an
                        // applied remote answer needs no further step.
                        if (type == SessionDescription.Type.OFFER) {
                            val answerConstraints = MediaConstraints()
                            answerConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                            answerConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
                            pc.createAnswer(object : SdpObserver {
                                override fun onCreateSuccess(desc: SessionDescription) {
                                    pc.setLocalDescription(SimpleSdpObserver(), desc)
                                    sendSignal(JSONObject().put("type", "signal").put("to", fromId).put("data", JSONObject().put("sdp", JSONObject().put("type", desc.type.canonicalForm()).put("sdp", desc.description))))
                                }
                                override fun onCreateFailure(p0: String?) {}
                                override fun onSetSuccess() {}
                                override fun onSetFailure(p0: String?) {}
                            }, answerConstraints)
                        }
                    }
                    override fun onSetFailure(p0: String?) {}
                    override fun onCreateSuccess(p0: SessionDescription?) {}
                    override fun onCreateFailure(p0: String?) {}
                }, SessionDescription(type, sdpObj.optString("sdp")))
            }
        } else {
            val c = data.optJSONObject("candidate")
            if (c != null) {
                // A message without SDP is treated as a candidate and added to the connection;
                // data with neither is ignored.
                pc.addIceCandidate(IceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"), c.optString("candidate")))
            }
        }
    }

    /** Yeni yerel video izlerini bağlı tüm eşlerin gönderici olarak değiştir */
    private fun replaceOutgoingVideoTrack(track: VideoTrack?) {
        // Runs for every connection; a failure on one does not stop the others.
        peerConnections.forEach { (peerId, pc) ->
            runCatching {
                // Matches a sender by its current track kind, so a sender emptied earlier by a
                // null track is not found and a new track is added instead, with a new offer.
                val sender = pc.senders.firstOrNull { it.track()?.kind() == "video" }
                if (sender != null) {
                    // false leaves ownership of the track with this object, which disposes tracks
                    // itself.
                    sender.setTrack(track, false)
                } else if (track != null) {
                    pc.addTrack(track, listOf("domeet_stream"))
                    pc.createOffer(OfferSdpObserver(pc, peerId), MediaConstraints())
                }
            }
        }
    }

    private fun closePeerConnection(peerId: String) {
        // Unknown ids are ignored; the entry is removed before closing, so it is not closed twice.
        val pc = peerConnections.remove(peerId) ?: return
        try {
            pc.close()
            pc.dispose()
        } catch (_: Throwable) {
        }
    }

    private fun setupAudio(context: Context, audioOnlyMode: Boolean) {
        runCatching {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager = am
            // The current mode is saved before switching to communication mode, so teardownAudio
            // can restore it.
            previousAudioMode = am.mode
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            // Requests transient focus for voice communication speech.
            val focusReq = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .build()
            audioFocusRequest = focusReq
            am.requestAudioFocus(focusReq)
            // Audio-only calls start on the earpiece and video calls on the speaker.
            audioRoute = if (audioOnlyMode) AudioRoute.EARPIECE else AudioRoute.SPEAKER
            applyAudioRoute(audioRoute)
        }
    }

    private fun applyAudioRoute(route: AudioRoute) {
        // Does nothing until setupAudio has stored an AudioManager.
        val am = audioManager ?: return
        runCatching {
            // On Android 12 and later the first matching communication device is used. If none
            // matches, the code falls through to the older speaker and SCO switches; for example,
            // Bluetooth with no headset paired goes on to start SCO.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val target = when (route) {
                    AudioRoute.SPEAKER -> am.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    AudioRoute.EARPIECE -> am.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                    AudioRoute.BLUETOOTH -> am.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLE_HEADSET }
                    AudioRoute.WIRED -> am.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_USB_HEADSET }
                }
                if (target != null) {
                    am.setCommunicationDevice(target)
                    return
                }
            }
            when (route) {
                AudioRoute.SPEAKER -> {
                    am.stopBluetoothSco()
                    am.isBluetoothScoOn = false
                    am.isSpeakerphoneOn = true
                }
                // Wired is handled like the earpiece: the speaker and SCO are both switched off.
                AudioRoute.EARPIECE, AudioRoute.WIRED -> {
                    am.stopBluetoothSco()
                    am.isBluetoothScoOn = false
                    am.isSpeakerphoneOn = false
                }
                AudioRoute.BLUETOOTH -> {
                    am.isSpeakerphoneOn = false
                    am.startBluetoothSco()
                    am.isBluetoothScoOn = true
                }
            }
        }
    }

    private fun teardownAudio() {
        runCatching {
            val am = audioManager ?: return@runCatching
            // Undoes setupAudio and the routing: clears the chosen device, turns off the speaker
            // and SCO, restores the saved mode and abandons focus.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
            am.isSpeakerphoneOn = false
            am.stopBluetoothSco()
            am.isBluetoothScoOn = false
            am.mode = previousAudioMode
            audioFocusRequest?.let { am.abandonAudioFocusRequest(it) }
            audioFocusRequest = null
        }
    }

    /**
     * Used where the result of setting a description is not needed; every callback is ignored.
     */
    open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(p0: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(p0: String?) {}
        override fun onSetFailure(p0: String?) {}
    }
}
