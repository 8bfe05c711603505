/*
 * Drives the call features against the stub server, checking both the engine's state and the JSON
 * that raw Peer clients receive. Tests join either through the lobby UI or directly through the
 * engine, then launch the activity to press call controls by label or test tag. A Peer stands in
 * for another participant, acting as host, guest or stranger, and its next() calls read the
 * messages the app's actions produce. Several tests use reflection to reach private engine and
 * server fields: the socket, the peer connections, and the server's rooms and clients.
 */
package `fun`.bririvik.meet

import android.app.Activity
import android.content.Intent
import `fun`.bririvik.kit.DoPopup
import okhttp3.WebSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection

class CallTest : AppTest() {
    /**
     * The default is evaluated at each call, so roomPeer() made after joining targets the engine's
     * current room; before joining, tests pass the code explicitly.
     */
    private fun roomPeer(code: String = MeetEngine.roomCode) = Peer(server.url, code)

    @Test
    fun startOpensHome() {
        val activity = launch()
        assertEquals(Screen.Home, activity.nav.current)
        assertTrue(shows("home") && shows("Henüz oda yok"))
    }

    @Test
    fun newRoomGoesThroughLobbyIntoCall() {
        // The NEW_ROOM action is expected to open the lobby, and the lobby's code must become the
        // engine's room code once joined.
        val activity = launch(Intent("fun.bririvik.meet.NEW_ROOM"))
        val lobby = activity.nav.current as Screen.Lobby
        click("lobi_katil")
        waitUntil("welcome") { MeetEngine.status == ConnectionStatus.CONNECTED }
        idle()
        assertEquals(Screen.Call, activity.nav.current)
        assertEquals(lobby.code, MeetEngine.roomCode)
        val welcome = roomPeer().join().next("welcome")
        // The peer joins after the app, so a peers array of length 1 means the welcome lists only
        // the app's client.
        assertEquals(1, welcome.getJSONArray("peers").length())
    }

    @Test
    fun joinTakesCodeLinkAndSharedTextAndRefusesGarbage() {
        val activity = launch()
        // A plain upper-case code, a link with an oda parameter and a sentence containing the code
        // are all expected to open the lobby for the lower-case code abc-2345-xyz; nav.reset and
        // idle return to Home before each next input.
        for (input in listOf("ABC-2345-XYZ", "https://calls.example/api/meet/?oda=abc-2345-xyz", "Toplantıya gel! Kod: abc-2345-xyz")) {
            type(input)
            click("Katıl")
            assertEquals(input, Screen.Lobby("abc-2345-xyz", false), activity.nav.current)
            activity.nav.reset(Screen.Home)
            idle()
        }
        // Input with no code must leave the app on Home and show an error popup.
        type("??")
        click("Katıl")
        assertEquals(Screen.Home, activity.nav.current)
        assertTrue(DoPopup.current!!.error)
    }

    @Test
    fun lobbyOptionsOpenALockedRoomWithAPassword() {
        launch(Intent("fun.bririvik.meet.OPEN_CODE").putExtra("code", "kod-2345-abc"))
        // Field 0 is the name and field 1 the password, in the order the fields appear in the
        // semantics tree.
        type("Ayşe", 0)
        type("gizli", 1)
        click("Odayı kilitli aç")
        click("lobi_katil")
        waitUntil("welcome") { MeetEngine.status == ConnectionStatus.CONNECTED }
        assertTrue(MeetEngine.roomLocked)
        assertEquals("Ayşe", MeetStore.prefs.displayName)
        // A wrong password is refused with the password message, and the right password is still
        // refused because the room was opened locked.
        assertEquals("Oda şifresi hatalı", roomPeer().join(password = "yanlış").next("error").getString("message"))
        assertEquals("Bu oda kilitli", roomPeer().join(password = "gizli").next("error").getString("message"))
    }

    @Test
    fun peersMeetAndStateReachesTheOtherSide() {
        val code = RoomCode.generate()
        // The peer joins first so it becomes the host; reading its welcome sets host.id before the
        // comparison with hostPeerId.
        val host = roomPeer(code).join().also { it.next("welcome") }
        joinAs(code = code)
        assertEquals(2, MeetEngine.participants.size)
        assertEquals(host.id, MeetEngine.hostPeerId)
        val offer = host.next("signal").getJSONObject("data").getJSONObject("sdp")
        assertEquals("offer", offer.getString("type"))
        val answer = offer.getString("sdp")
        // The test echoes the offer's own SDP text back, typed as an answer, and then waits for
        // the host's remote video track to show up in the engine.
        host.send("signal", "to" to MeetEngine.localPeerId, "data" to org.json.JSONObject().put("sdp", org.json.JSONObject().put("type", "answer").put("sdp", answer)))
        waitUntil("remote video") { MeetEngine.remoteVideoTracks.containsKey(host.id) }
        MeetEngine.toggleMic()
        // Mic started on (mic = true in joinAs), so one toggle must broadcast a peer_state with
        // mic false; the hand toggle then broadcasts hand true.
        assertFalse(host.next("peer_state").getJSONObject("peer").getBoolean("mic"))
        MeetEngine.toggleHand()
        assertTrue(host.next("peer_state").getJSONObject("peer").getBoolean("hand"))
        // A state message from the peer must update that participant's camEnabled in the engine.
        host.send("state", "cam" to false)
        waitUntil("peer camera off") { MeetEngine.participants.any { it.id == host.id && !it.camEnabled } }
    }

    @Test
    fun callControlsChangeTheEngine() {
        // The call is joined before launch, and the test expects the launched activity to show the
        // call controls it clicks.
        joinAs()
        launch()
        click("Mikrofonu kapat")
        click("Kamerayı kapat")
        click("El kaldır")
        assertFalse(MeetEngine.micEnabled)
        assertFalse(MeetEngine.camEnabled)
        assertTrue(MeetEngine.handRaised)
        click("tile_${MeetEngine.localPeerId}")
        assertEquals(MeetEngine.localPeerId, MeetEngine.pinnedPeerId)
        click("Daha fazla")
        // The values are saved before the menu clicks, so each click below must change its
        // setting; frontCamera is then expected false, meaning it starts true.
        val quality = MeetEngine.videoQuality
        val route = MeetEngine.audioRoute
        val layout = MeetEngine.layout
        click("Kamerayı çevir")
        click("Görüntü kalitesi")
        click("Ses çıkışı")
        click("Düzen")
        click("Yalnız ses")
        assertFalse(MeetEngine.frontCamera)
        assertNotEquals(quality, MeetEngine.videoQuality)
        assertNotEquals(route, MeetEngine.audioRoute)
        assertNotEquals(layout, MeetEngine.layout)
        assertTrue(MeetEngine.audioOnly)
    }

    @Test
    fun chatCountsUnreadUntilOpened() {
        joinAs()
        val peer = roomPeer().join().also { it.next("welcome") }
        peer.send("chat", "text" to "selam")
        // Unread chat is counted in the engine before any UI is launched.
        waitUntil("chat") { MeetEngine.unreadChatCount == 1 }
        launch()
        click("Sohbet")
        assertTrue(shows("Mehmet: selam"))
        type("merhaba")
        click("Gönder")
        // The first chat message the peer receives is dropped, and the app's reply is expected to
        // be the second one.
        peer.next("chat")
        assertEquals("merhaba", peer.next("chat").getString("text"))
        click("Kapat")
        // Closing the chat panel must bring the unread count back to 0.
        assertEquals(0, MeetEngine.unreadChatCount)
    }

    @Test
    fun reactionReachesTheRoom() {
        joinAs()
        val peer = roomPeer().join().also { it.next("welcome") }
        launch()
        click("Daha fazla")
        click("🎉")
        assertEquals("🎉", peer.next("reaction").getString("emoji"))
        waitUntil("own reaction shown") { MeetEngine.reactions.any { it.emoji == "🎉" } }
    }

    @Test
    fun pollIsCreatedAndVotedOn() {
        joinAs()
        val peer = roomPeer().join().also { it.next("welcome") }
        launch()
        click("Daha fazla")
        click("Anket başlat")
        type("Öğle yemeği?", 0)
        type("Pide, Döner", 1)
        click("Başlat")
        // poll_update carries the whole polls array, and the new poll is expected first.
        val poll = peer.next("poll_update").getJSONArray("polls").getJSONObject(0)
        assertEquals("Öğle yemeği?", poll.getString("question"))
        // Option 1 is "Döner" from "Pide, Döner", so the peer's vote gives votes [1]; clicking
        // "Pide" then adds option 0, and sorted that is [0, 1].
        peer.send("poll_vote", "pollId" to poll.getString("id"), "option" to 1)
        waitUntil("vote") { MeetEngine.polls.firstOrNull()?.votes?.values?.toList() == listOf(1) }
        click("Pide")
        waitUntil("own vote") { MeetEngine.polls.first().votes.values.sorted() == listOf(0, 1) }
    }

    @Test
    fun sharedNotesTravelBothWays() {
        joinAs()
        val peer = roomPeer().join().also { it.next("welcome") }
        launch()
        click("Daha fazla")
        click("Ortak notlar")
        type("Gündem: bütçe")
        click("Kaydet")
        assertEquals("Gündem: bütçe", peer.next("note_update").getString("text"))
        peer.send("note_update", "text" to "Gündem: tatil")
        waitUntil("notes") { MeetEngine.sharedNotes == "Gündem: tatil" }
    }

    @Test
    fun hostAdmitsMutesLocksAndKicks() {
        // waiting = true creates the room with a waiting room, so the guest's join is held with a
        // waiting message until the host admits it.
        joinAs(waiting = true)
        val guest = roomPeer().join()
        guest.next("waiting")
        waitUntil("waiting guest") { MeetEngine.waitingGuests.size == 1 }
        launch()
        click("Daha fazla")
        click("Kabul et")
        guest.next("welcome")
        waitUntil("guest in call") { MeetEngine.participants.size == 2 }
        click("Herkesi sessize al")
        guest.next("mute_request")
        click("Odayı kilitle")
        assertTrue(guest.next("room_settings").getBoolean("locked"))
        // Kicking the guest must send it a kicked message and leave the app with one participant.
        click("Çıkar")
        guest.next("kicked")
        waitUntil("guest gone") { MeetEngine.participants.size == 1 }
    }

    @Test
    fun guestObeysTheHostsMuteAndKick() {
        val code = RoomCode.generate()
        val host = roomPeer(code).join().also { it.next("welcome") }
        joinAs(code = code)
        // Host actions arrive from the peer that joined first; kick must take the app to IDLE and
        // show an error popup.
        host.send("host_action", "action" to "mute_all")
        waitUntil("muted") { !MeetEngine.micEnabled }
        host.send("host_action", "action" to "kick", "target" to MeetEngine.localPeerId)
        waitUntil("kicked") { MeetEngine.status == ConnectionStatus.IDLE }
        assertTrue(DoPopup.current!!.error)
    }

    @Test
    fun screenShareStartsFromTheProjectionResultAndGivesTheCameraBack() {
        val code = RoomCode.generate()
        roomPeer(code).join().next("welcome")
        joinAs(code = code)
        val activity = launch()
        click("Ekran paylaş")
        // The click starts the projection request for a result, and the test returns RESULT_OK to
        // the activity as if the user had granted it.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        idle()
        assertTrue(MeetEngine.screenSharing)
        // Drains every started service until the shadow returns null, and checks that one of them
        // carried ACTION_START_SCREEN.
        assertTrue(MeetCallService.ACTION_START_SCREEN in generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList())
        click("Ekran paylaş")
        assertFalse(MeetEngine.screenSharing)
        val connections = MeetEngine::class.java.getDeclaredField("peerConnections").apply { isAccessible = true }
        // Exactly one peer connection is expected, to the one other peer; after sharing stops, its
        // senders must again carry the local camera track.
        val pc = (connections.get(MeetEngine) as Map<*, *>).values.single() as PeerConnection
        assertTrue(pc.senders.any { it.track() === MeetEngine.localVideoTrack })
    }

    @Test
    fun cameraTurnedOnAfterJoiningIsOfferedAgain() {
        val code = RoomCode.generate()
        val host = roomPeer(code).join().also { it.next("welcome") }
        // Joined with the camera off; the first nextSdp consumes the initial offer, so turning the
        // camera on must produce a further offer.
        MeetEngine.joinRoom(app, code, "Ayşe", mic = true, cam = false, audioOnlyMode = false)
        waitUntil("welcome") { MeetEngine.status == ConnectionStatus.CONNECTED }
        host.nextSdp()
        MeetEngine.setCamera(true)
        assertEquals("offer", host.nextSdp().getString("type"))
    }

    @Test
    fun lanRoomTakesOnlyPeersThatJoined() {
        MeetEngine.joinRoom(app, RoomCode.generate(), "Ayşe", mic = true, cam = true, audioOnlyMode = false, lanMode = true)
        waitUntil("welcome") { MeetEngine.status == ConnectionStatus.CONNECTED }
        val url = "http://127.0.0.1:${MeetEngine.lanHostPort}"
        // This peer never sends join: its chat and note_update must be ignored, while ping is
        // still answered with pong.
        val stranger = Peer(url, MeetEngine.roomCode)
        stranger.send("chat", "text" to "davetsiz")
        stranger.send("note_update", "text" to "silindi")
        stranger.send("ping")
        stranger.next("pong")
        val guest = Peer(url, MeetEngine.roomCode).join()
        guest.next("welcome")
        guest.send("chat", "text" to "selam")
        waitUntil("guest chat") { MeetEngine.chatMessages.isNotEmpty() }
        // Only the joined guest's chat appears, and the stranger's note leaves sharedNotes empty.
        assertEquals(listOf("selam"), MeetEngine.chatMessages.map { it.text })
        assertEquals("", MeetEngine.sharedNotes)
    }

    @Test
    fun recordingTogglesAndNamesItsFile() {
        joinAs()
        launch()
        click("Daha fazla")
        click("Sesi kaydet")
        assertTrue(MeetEngine.isRecordingAudio)
        click("Kaydı durdur")
        assertFalse(MeetEngine.isRecordingAudio)
        assertTrue(MeetEngine.lastRecordingPath!!.endsWith(".m4a"))
    }

    @Test
    fun leavingRecordsTheRoomWithItsDuration() {
        val code = RoomCode.generate()
        joinAs(code = code)
        val activity = launch()
        // Waits 2.5 s of wall time so the stored duration is at least 1 s; "Ayrıl" is clicked
        // twice, and the test expects leaving to be complete after the second click.
        idle(2500)
        click("Ayrıl")
        click("Ayrıl")
        assertEquals(ConnectionStatus.IDLE, MeetEngine.status)
        assertEquals(Screen.Home, activity.nav.current)
        val entry = MeetStore.history.first()
        assertEquals(code, entry.code)
        assertTrue(entry.durationSec >= 1)
    }

    @Test
    fun reconnectsAfterTheSocketDropsUntilTheBudgetIsSpent() {
        joinAs()
        val socket = MeetEngine::class.java.getDeclaredField("webSocket").apply { isAccessible = true }
        (socket.get(MeetEngine) as WebSocket).cancel()
        waitUntil("reconnecting") { MeetEngine.status == ConnectionStatus.RECONNECTING }
        waitUntil("back in") { MeetEngine.status == ConnectionStatus.CONNECTED }
        assertEquals(0, MeetEngine.reconnectAttempts)
        fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)!!
        // Walks by reflection from the server's rooms to this room's client entry for the local
        // peer and its server-side socket.
        val room = (field(server, "rooms") as Map<*, *>)[MeetEngine.roomCode]!!
        val client = (field(room, "clients") as Map<*, *>)[MeetEngine.localPeerId]!!
        (field(client, "socket") as WebSocket).close(1001, "yeniden başlatma")
        waitUntil("reconnecting after a clean close") { MeetEngine.status == ConnectionStatus.RECONNECTING }
        waitUntil("back in again") { MeetEngine.status == ConnectionStatus.CONNECTED }
        // With the attempt count set to 6, one more drop must give up: status IDLE and an error
        // popup.
        MeetEngine.reconnectAttempts = 6
        MeetEngine.handleSocketDrop()
        assertEquals(ConnectionStatus.IDLE, MeetEngine.status)
        assertTrue(DoPopup.current!!.error)
    }

    @Test
    fun callServiceActionsReachTheEngine() {
        joinAs()
        // Each call builds a new service instance, creates it and delivers the intent through
        // startCommand.
        fun send(action: String) = Robolectric.buildService(MeetCallService::class.java, Intent(app, MeetCallService::class.java).setAction(action)).create().startCommand(0, 1)
        val route = MeetEngine.audioRoute
        send(MeetCallService.ACTION_TOGGLE_MIC)
        send(MeetCallService.ACTION_TOGGLE_SPEAKER)
        send(MeetCallService.ACTION_START_SCREEN)
        assertFalse(MeetEngine.micEnabled)
        assertNotEquals(route, MeetEngine.audioRoute)
        send(MeetCallService.ACTION_LEAVE)
        assertEquals(ConnectionStatus.IDLE, MeetEngine.status)
    }
}
