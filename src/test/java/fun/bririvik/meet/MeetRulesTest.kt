/*
 * Unit tests that fix the app's rules by feeding inputs and checking results. RoomCode is checked
 * for normalising, validating, extracting codes from pasted text, building share and WebSocket
 * URLs, and formatting durations. MeetStore is checked for its room history and scheduled
 * meetings, including that both keep their contents across MeetStore.reset(app). MeetEngine is
 * checked for how each kind of server message changes the call state, and for poll validation as a
 * second client connected through the stub server sees it. MeetStore and MeetEngine are used as
 * shared singletons, with app, server and joinAs coming from AppTest.
 */
package `fun`.bririvik.meet

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MeetRulesTest : AppTest() {
    @Test
    fun roomCodesAreNormalisedParsedAndLinked() {
        // Expected result: case is lowered, the Turkish letters become plain ASCII, the run of
        // underscores becomes one hyphen, and the surrounding spaces and "!" are dropped.
        assertEquals("cag-isik", RoomCode.normalize("  ÇAĞ__ışık! "))
        // Leading and trailing hyphens are accepted, but a two-letter code and a doubled hyphen
        // are rejected.
        assertTrue(RoomCode.isValid("-abc-2345-"))
        assertFalse(RoomCode.isValid("ab"))
        assertFalse(RoomCode.isValid("abc--2345"))
        assertTrue(RoomCode.isValid(RoomCode.generate()))
        // A code is taken from the oda query parameter of a link, from after a label on a later
        // line, or from inside a sentence, and it is always lowered.
        assertEquals("abc-2345-xyz", RoomCode.extractFromInput("https://relay.example/api/meet/?oda=ABC-2345-XYZ&x=1"))
        assertEquals("abc-2345-xyz", RoomCode.extractFromInput("Toplantı\nKod: ABC-2345-XYZ"))
        assertEquals("abc-2345-xyz", RoomCode.extractFromInput("gel: abc-2345-xyz bekliyorum"))
        // Text without a hyphenated code is normalised whole, so its words are joined into one
        // code.
        assertEquals("benimodam", RoomCode.extractFromInput("Benim odam"))
        // A bare host gets https and the /api/meet/ path with an oda query. A host given with a
        // scheme keeps its port, takes the code as a path and is switched from http to https. A
        // blank host falls back to calls.example.
        assertEquals("https://relay.example/api/meet/?oda=abc-2345", RoomCode.shareUrl("relay.example", "ABC-2345"))
        assertEquals("https://meet.local:8765/abc-2345", RoomCode.shareUrl("http://meet.local:8765/", "abc-2345"))
        assertEquals("https://calls.example/abc-2345", RoomCode.shareUrl(" ", "abc-2345"))
        // The host is passed as the assertion message so that a failure names its case. The
        // expected outcomes are: wss for a bare host without a port or for an https host; ws for
        // http, for ws or for a bare host with a port; relay.example keeping the /api/meet path
        // while meet.local hosts drop it; and the code lowered in every case.
        mapOf(
            "relay.example" to "wss://relay.example/api/meet/ws/abc",
            "http://relay.example" to "ws://relay.example/api/meet/ws/abc",
            "ws://meet.local:1/" to "ws://meet.local:1/ws/abc",
            "http://meet.local" to "ws://meet.local/ws/abc",
            "https://meet.local" to "wss://meet.local/ws/abc",
            "meet.local:9" to "ws://meet.local:9/ws/abc",
        ).forEach { (host, url) -> assertEquals(host, url, RoomCode.wsUrl(host, "ABC")) }
        // Under an hour the format is mm:ss (65 gives 01:05), and from an hour it is h:mm:ss (3725
        // gives 1:02:05); negative seconds clamp to 00:00.
        assertEquals("01:05", RoomCode.formatDuration(65))
        assertEquals("1:02:05", RoomCode.formatDuration(3725))
        assertEquals("00:00", RoomCode.formatDuration(-5))
    }

    @Test
    fun historyKeepsRejoinedRoomsFirstPinsAndAFortyLimit() {
        MeetStore.recordRoom("pin-2222-pin", title = "Sabit", durationSec = 90)
        MeetStore.togglePin("pin-2222-pin")
        // The pinned room plus 41 new ones exceed the limit of 40, so the oldest unpinned entry,
        // oda-0, is dropped while the pinned one stays.
        repeat(41) { MeetStore.recordRoom("oda-$it") }
        assertEquals(40, MeetStore.history.size)
        assertTrue(MeetStore.history.any { it.code == "pin-2222-pin" && it.pinned })
        assertFalse(MeetStore.history.any { it.code == "oda-0" })
        // Rejoining with a different case matches the existing entry and moves it to the front. It
        // keeps its title, duration and pin, and takes the new peak peer count.
        MeetStore.recordRoom("PIN-2222-PIN", peakPeers = 3)
        val rejoined = MeetStore.history.first()
        assertEquals(listOf("pin-2222-pin", "Sabit", 90L, 3, true), listOf(rejoined.code, rejoined.title, rejoined.durationSec, rejoined.peakPeers, rejoined.pinned))
        MeetStore.recordRoom("!!!")
        // The new title is trimmed and cut to 60 characters, and that length and the count of 40
        // still hold after the reset.
        MeetStore.renameHistory("oda-40", "  " + "x".repeat(70))
        MeetStore.reset(app)
        assertEquals(40, MeetStore.history.size)
        assertEquals(60, MeetStore.history.first { it.code == "oda-40" }.title.length)
    }

    @Test
    fun scheduledMeetingsSortAndTheNextKeepsAGracePeriod() {
        val now = System.currentTimeMillis()
        // A blank title becomes Toplantı and a blank code gets a generated valid code; the list is
        // sorted by time, oldest first.
        MeetStore.addScheduled("", "", now + 3_600_000)
        val recent = MeetStore.addScheduled("Az önce", "Eski Oda", now - 10 * 60_000)
        MeetStore.addScheduled("Dün", "dun", now - 20 * 60_000)
        assertEquals(listOf("Dün", "Az önce", "Toplantı"), MeetStore.scheduled.map { it.title })
        assertEquals("eskioda", recent.code)
        assertTrue(RoomCode.isValid(MeetStore.scheduled.last().code))
        // The meeting 10 minutes past is still "next", ahead of the one an hour ahead, but the one
        // 20 minutes past is not, so the grace period lies between those two.
        assertEquals(recent, MeetStore.nextScheduled())
        MeetStore.reset(app)
        assertEquals(3, MeetStore.scheduled.size)
    }

    @Test
    fun serverMessagesDriveTheCallState() {
        // The message is handed straight to MeetEngine, with no socket involved.
        fun msg(type: String, vararg f: Pair<String, Any>) = MeetEngine.handleServerMessage(JSONObject().put("type", type).apply { f.forEach { put(it.first, it.second) } })
        fun peer(id: String, name: String, mic: Boolean = true) = JSONObject().put("id", id).put("name", name).put("mic", mic)
        MeetEngine.joinRoom(app, "kur-2345-al", "Ayşe", mic = true, cam = false, audioOnlyMode = true)
        msg(
            "welcome", "id" to "me", "hostId" to "h", "locked" to true, "notes" to "not",
            "peers" to JSONArray().put(peer("h", "Host")),
            "chat" to JSONArray().put(JSONObject().put("id", "c1").put("from", "h").put("name", "Host").put("text", "selam")),
            "polls" to JSONArray().put(JSONObject().put("id", "p").put("question", "?").put("options", JSONArray().put("a").put("b")).put("votes", JSONObject().put("h", 1))),
        )
        assertEquals(ConnectionStatus.CONNECTED, MeetEngine.status)
        // The own id comes first, ahead of the peers the welcome lists, and the chat history in
        // the welcome is not counted as unread.
        assertEquals(listOf("me", "h"), MeetEngine.participants.map { it.id })
        assertTrue(MeetEngine.roomLocked && !MeetEngine.isHost)
        assertEquals(mapOf("h" to 1), MeetEngine.polls.single().votes)
        assertEquals("not", MeetEngine.sharedNotes)
        assertEquals(0, MeetEngine.unreadChatCount)
        msg("peer_joined", "peer" to peer("g", "Misafir"))
        msg("peer_state", "peer" to peer("g", "Misafir", mic = false))
        assertFalse(MeetEngine.participants.single { it.id == "g" }.micEnabled)
        msg("chat", "from" to "g", "name" to "Misafir", "text" to "naber")
        msg("chat", "from" to "me", "name" to "Ayşe", "text" to "iyi")
        // Only the other peer's chat counts as unread; the client's own message does not.
        assertEquals(1, MeetEngine.unreadChatCount)
        msg("reaction", "from" to "g", "emoji" to "👏")
        assertEquals("👏", MeetEngine.reactions.single().emoji)
        msg("note_update", "text" to "yeni")
        assertEquals("yeni", MeetEngine.sharedNotes)
        msg("mute_request", "by" to "Host")
        // A host's mute request turns the local microphone off.
        assertFalse(MeetEngine.micEnabled)
        msg("peer_left", "id" to "h", "hostId" to "me")
        // When the leaving host's message names this client as the new hostId, the engine flag and
        // the client's own participant entry both change.
        assertTrue(MeetEngine.isHost && MeetEngine.participants.single { it.id == "me" }.isHost)
        msg("waiting_list", "waiting" to JSONArray().put(JSONObject().put("id", "w").put("name", "Bekleyen")))
        assertEquals("Bekleyen", MeetEngine.waitingGuests.single().name)
        msg("room_settings", "locked" to false, "waitingRoom" to true)
        assertTrue(!MeetEngine.roomLocked && MeetEngine.waitingRoomEnabled)
        msg("error", "message" to "Bu oda kilitli")
        // A server error returns the state to IDLE and keeps the server's text for display.
        assertEquals(ConnectionStatus.IDLE, MeetEngine.status)
        assertEquals("Bu oda kilitli", MeetEngine.errorMessage)
    }

    @Test
    fun pollsNeedAQuestionAndTwoOptionsAndKeepSix() {
        joinAs()
        // The second client reads its welcome first, so the next message it waits for is the poll
        // update.
        val peer = Peer(server.url, MeetEngine.roomCode).join().also { it.next("welcome") }
        // A blank question and a blank option are both refused. Of the eight long options, only
        // six are kept, each cut to 80 characters.
        MeetEngine.createPoll("  ", listOf("a", "b"))
        MeetEngine.createPoll("Tek?", listOf("a", " "))
        MeetEngine.createPoll("Hangisi?", (1..8).map { "seçenek $it" + "!".repeat(90) })
        val poll = peer.next("poll_update").getJSONArray("polls").let { assertEquals(1, it.length()); it.getJSONObject(0) }
        assertEquals("Hangisi?", poll.getString("question"))
        val options = poll.getJSONArray("options")
        assertEquals(6, options.length())
        assertEquals(80, options.getString(0).length)
        // The peer holds no further poll_update, so the two refused polls produced no update.
        assertNull(peer.messages.firstOrNull { it.optString("type") == "poll_update" })
    }
}
