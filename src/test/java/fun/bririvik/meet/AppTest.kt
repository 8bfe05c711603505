/*
 * Base of the tests: the stub server for the whole class, the app started as MainActivity starts
 * it, and a small driver for the Compose screens (nodes found by test tag or text through the
 * semantics of every Compose root, dialogs included).
 */
package `fun`.bririvik.meet

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.core.view.children
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import `fun`.bririvik.kit.DoKit
import `fun`.bririvik.kit.DoPopup
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor

/**
 * Gives every screen test a fresh app state that talks to one stub server, plus helpers to drive
 * the Compose screens and a raw second client. The server is started once per test class and
 * shared by all of its tests, while startApp runs before each test: it grants permissions, points
 * the app's prefs and DoKit at that server, clears any popup, rebinds the Compose dispatcher and
 * pauses the Choreographer. Every screen helper goes through nodes(), which lays out each Compose
 * root found among the window views and then reads their merged semantics, so find, node, click,
 * clickIconNear and type see the latest content. Peer queues each JSON message it receives for
 * next() to filter by type, and stopApp leaves any call and then tears down the launched activity.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    /**
     * Set in startApp before each test, so any helper that reads it must run after that.
     */
    lateinit var app: Application
    /**
     * Stays null until launch, so the safe-call chain in stopApp skips teardown in tests that
     * never open the activity.
     */
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun startApp() {
        app = RuntimeEnvironment.getApplication()
        // Granted through the shadow application, so code that checks these permissions finds them
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        MeetStore.init(app)
        // MeetStore.init must come before this update; the host is only host:port of the stub
        // server, while DoKit below receives the full url.
        MeetStore.updatePrefs { it.copy(serverHost = "localhost:${server.port}") }
        DoKit.init(app, "DoMeet")
        DoKit.server = server.url
        // Clears a popup left by an earlier test, since several tests assert on DoPopup.current
        // after an error.
        DoPopup.dismiss()
        resetComposeDispatcher()
        ShadowChoreographer.setPaused(true)
    }

    /**
     * Compose keeps one UI dispatcher per JVM, bound to the first test's Choreographer; Robolectric
     * renews the Choreographer and drops queued callbacks between tests, so point it at the new one.
     */
    private fun resetComposeDispatcher() {
        // The dispatcher is taken from the Main context's interceptor, which is the one Compose
        // schedules its work on.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val choreographer = Choreographer.getInstance()
        ReflectionHelpers.setField(dispatcher, "choreographer", choreographer)
        // Both flags are cleared because a callback Robolectric dropped would leave them set, and
        // the dispatcher could then wait for a dispatch that never comes.
        ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
        // The frame clock inside the dispatcher keeps its own choreographer reference, so it is
        // repointed as well.
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(dispatcher, "frameClock"), "choreographer", choreographer)
    }

    @After
    fun stopApp() {
        // The first idle lets pending work finish; leaveRoom runs only for a call that is still
        // up, and the second idle lets the leave settle before the activity is destroyed.
        idle()
        if (MeetEngine.isInCall) MeetEngine.leaveRoom()
        idle()
        controller?.pause()?.stop()?.destroy()
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        // setup() takes the activity through creation to resumed and visible; the idle after it
        // gives Compose and the server time to produce the first screen.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return controller!!.get()
    }

    /** Lets the main looper run, with time for the server's threads to answer. */
    fun idle(ms: Long = 100) {
        // Runs at least one pass even for ms = 0. Each pass advances the looper clock by 50 ms and
        // sleeps 10 ms of real time, so idle(100) makes at most about ten passes, which is roughly
        // 500 ms of looper time.
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /**
     * The condition is checked before any idling, so a condition that is already true returns at
     * once; the timeout is checked only after a false result and counts wall-clock time, 8 s by
     * default.
     */
    fun waitUntil(what: String, timeoutMs: Long = 8000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** The Compose roots of every window shown, the newest (a dialog) first. */
    private fun roots(): List<ViewRootForTest> {
        // mViews is read by reflection from WindowManagerGlobal and holds the root view of each
        // added window, dialogs included.
        @Suppress("UNCHECKED_CAST")
        val windows = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()) as List<View>
        // The search stops descending at the first ViewRootForTest, so a Compose root nested
        // inside another is not collected separately.
        fun View.composeRoots(): List<ViewRootForTest> = if (this is ViewRootForTest) listOf(this) else (this as? ViewGroup)?.children?.flatMap { it.composeRoots() }?.toList() ?: emptyList()
        return windows.asReversed().flatMap { it.composeRoots() }
    }

    /** Robolectric draws no frames, and Compose lays out changed content only when drawn or asked. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> = roots().onEach { it.measureAndLayoutForTest() }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    /**
     * Joins the node's Text entries, its EditableText and its ContentDescription entries; a
     * property that is absent adds nothing.
     */
    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map(AnnotatedString::text) ?: emptyList()) +
            (config.getOrNull(SemanticsProperties.EditableText)?.text?.let(::listOf) ?: emptyList()) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /**
     * Searches in two passes, each calling nodes() again: first an exact test tag or exact text,
     * then any text containing the label. So a node reading exactly "Pide" wins over one reading
     * "Pide, Döner" even if the latter comes first.
     */
    fun find(label: String): SemanticsNode? = nodes().firstOrNull { n ->
        n.config.getOrNull(SemanticsProperties.TestTag) == label || n.texts().any { it == label }
    } ?: nodes().firstOrNull { n -> n.texts().any { it.contains(label) } }

    /**
     * Uses the same two-pass search, so a substring match already counts as shown.
     */
    fun shows(label: String) = find(label) != null

    /** The node shown under [label], scrolling the lists on screen to bring it in. */
    fun node(label: String): SemanticsNode {
        // Makes up to 8 tries; after each miss every scrollable node is scrolled 300 px along y
        // and the looper is idled, so up to 2400 px is scrolled before failing with all visible
        // texts in the message.
        repeat(8) {
            find(label)?.let { return it }
            nodes().filter { SemanticsActions.ScrollBy in it.config }.forEach { it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 300f) }
            idle()
        }
        throw AssertionError("no node \"$label\" among ${nodes().flatMap { it.texts() }}")
    }

    fun click(label: String) {
        val n = node(label)
        // Walks from the node up through its ancestors to the first one with OnClick; if none has
        // it, n is used and the OnClick lookup on the next line throws.
        val target = generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } ?: n
        target.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Clicks the [index]-th icon button (a clickable node without text) beside [label]. */
    fun clickIconNear(label: String, index: Int) {
        // Starts at the label's parent and climbs. At each level it keeps the direct children that
        // are clickable and have no text, and it stops at the first level with more than index of
        // them, so index 1 needs a level with at least two such buttons. first throws if no level
        // has enough.
        val icons = generateSequence(node(label).parent) { it.parent }
            .map { p -> p.children.filter { SemanticsActions.OnClick in it.config && it.texts().isEmpty() } }
            .first { it.size > index }
        icons[index].config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the [index]-th text field on screen. */
    fun type(text: String, index: Int = 0) {
        // The index counts text fields in nodes() order, newest window first, and an index out of
        // range throws; SetText replaces the whole field content.
        val field = nodes().filter { SemanticsActions.SetText in it.config }[index]
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /**
     * Joins through the engine directly, not the UI, with a fresh random code by default, and
     * returns only once the status is CONNECTED.
     */
    fun joinAs(name: String = "Ayşe", code: String = RoomCode.generate(), password: String = "", locked: Boolean = false, waiting: Boolean = false) {
        MeetEngine.joinRoom(app, code, name, mic = true, cam = true, audioOnlyMode = false, password = password, createLocked = locked, createWaiting = waiting)
        waitUntil("welcome") { MeetEngine.status == ConnectionStatus.CONNECTED }
    }

    /** A second client of a room, speaking the server's protocol over its own WebSocket. */
    class Peer(url: String, code: String) {
        /**
         * Filled on OkHttp's listener thread and drained on the test thread by next(), hence a
         * blocking queue.
         */
        val messages = LinkedBlockingQueue<JSONObject>()
        val socket: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url("$url/ws/$code".replace("http", "ws")).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { messages.add(JSONObject(text)) }
            // Answers the server's close with a normal 1000 close so the socket shuts down.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        })
        /**
         * Assigned only when next("welcome") reads the welcome message.
         */
        lateinit var id: String

        /**
         * Fields are put in order after "type", so a repeated key keeps the last value.
         */
        fun send(type: String, vararg fields: Pair<String, Any>) {
            socket.send(JSONObject().put("type", type).apply { fields.forEach { put(it.first, it.second) } }.toString())
        }

        /**
         * Only sends the join; the caller must read the reply (welcome, waiting or error) itself.
         */
        fun join(name: String = "Mehmet", password: String = ""): Peer = apply {
            send("join", "name" to name, "password" to password)
        }

        fun nextSdp(): JSONObject {
            // Skips signal messages whose data holds no sdp object; messages of other types are
            // consumed and dropped inside next.
            while (true) next("signal").getJSONObject("data").optJSONObject("sdp")?.let { return it }
        }

        fun next(type: String): JSONObject {
            while (true) {
                // Waits up to 8 s for each message and discards every message of another type, so
                // a later next for that type will not see it. fail always throws, so the cast to
                // Nothing is never evaluated.
                val m = messages.poll(8, TimeUnit.SECONDS) ?: fail("no \"$type\" message") as Nothing
                if (m.optString("type") == type) return m.also { if (type == "welcome") id = it.getString("id") }
            }
        }
    }

    companion object {
        /**
         * One server serves all tests of the class; startApp points each test's prefs and DoKit at
         * its port and url.
         */
        lateinit var server: StubServer

        @JvmStatic @BeforeClass
        fun startServer() { server = StubServer().apply { start() } }

        @JvmStatic @AfterClass
        fun stopServer() = server.close()
    }
}
