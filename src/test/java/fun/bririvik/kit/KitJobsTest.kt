/*
 * The kit's jobs as the app uses them: its composables hosted in an activity (or MainActivity
 * itself), against the stub server.
 */
package `fun`.bririvik.kit

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import `fun`.bririvik.meet.AppTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import java.io.File

class KitJobsTest : AppTest() {
    /**
     * Controllers of every activity opened by host, kept so tearDown can take each one through
     * pause, stop and destroy.
     */
    private val hosts = mutableListOf<ActivityController<*>>()
    /**
     * Every compose root created during the test, appended by the callback set in setUp, so
     * tapUnlabelled can search popup windows as well as the activity's own.
     */
    private val roots = mutableListOf<ViewRootForTest>()
    /**
     * Held in Compose state so that DoTextField recomposes when its change callback writes a new
     * value.
     */
    private var text by mutableStateOf("")

    @Before
    fun setUp() {
        // DoAi keeps the first Application it was given; each test has its own.
        DoAi::class.java.getDeclaredField("app").apply { isAccessible = true }.set(DoAi, app)
        // Any callback that was already installed is chained and still invoked before the root is
        // recorded.
        val base = ViewRootForTest.onViewCreatedCallback
        ViewRootForTest.onViewCreatedCallback = { base?.invoke(it); roots.add(it) }
    }

    @After
    fun tearDown() {
        // Clears the routing of fixed https hosts so that a later test does not reach this test's
        // stub server port.
        LocalHttps.to(null)
        hosts.forEach { it.pause().stop().destroy() }
    }

    private fun host(content: @Composable () -> Unit): ComponentActivity {
        // setup() drives the activity through create, start and resume before any content is set.
        val c = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        hosts.add(c)
        // DoPopupHost sits beside the content inside DoTheme so that popups raised by the content
        // are actually composed and can be clicked.
        c.get().setContent { DoTheme { Column { content() }; DoPopupHost() } }
        idle()
        return c.get()
    }

    /** Taps the [index]-th clickable node without a label (mic, swatches) in the window showing [within]. */
    private fun tapUnlabelled(within: String, index: Int = 0) {
        // Searches the newest attached roots first and takes the first one with a node whose text
        // exactly equals within; first() throws if no window shows it.
        val window = roots.asReversed().filter { it.view.isAttachedToWindow }
            .map { it.semanticsOwner.getAllSemanticsNodes(true) }
            .first { ns -> ns.any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == within } } }
        // Keeps only clickable nodes that have neither a text nor a content description; an index
        // past the end throws instead of tapping something else.
        window.filter {
            SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
                SemanticsProperties.ContentDescription !in it.config
        }[index].config[SemanticsActions.OnClick].action!!.invoke()
        // Lets recomposition and posted work settle before the caller asserts anything.
        idle()
    }

    @Test
    fun customProviderAnswersTheTest() {
        host { DoAiSettings() }
        click(AiProvider.Custom.label)
        click("Anahtar"); type("sk-yerel"); click("Kaydet")
        // The address is typed with a trailing slash, and the assertions below expect it to be
        // saved without one.
        click("Adres"); type(server.url + "/"); click("Kaydet")
        click("Dene")
        // The popup title ends with "çalışıyor" only once the test request has succeeded against
        // the stub server.
        waitUntil("answer") { DoPopup.current?.title?.endsWith("çalışıyor") == true }
        val answer = DoPopup.current!!.message!!
        assertTrue(answer, answer.startsWith("deepseek-chat: ") && answer.endsWith(" Yalnızca"))
        val saved = DoAi.config(app)
        assertEquals(AiProvider.Custom to server.url, saved.provider to saved.baseUrl)
        assertEquals("sk-yerel", saved.key())
    }

    @Test
    fun dictationTranscribesRecordingIntoField() {
        // Sends the provider's fixed https host to the stub server, which answers with the byte
        // count it received.
        LocalHttps.to(server.port)
        // share = false keeps the save from broadcasting the key, which it does by default (see
        // sharedConfigIsTakenOnlyFromFamily).
        DoAi.save(app, AiConfig(AiProvider.OpenAI, keys = mapOf(AiProvider.OpenAI to "sk-ses")), share = false)
        text = "Not:"
        val activity = host { DoTextField(text, { text = it }, dictation = true) }
        click("Sesle yaz")
        click("Yapay zekâ")
        tapUnlabelled(within = "Mikrofona dokun")
        assertTrue(shows("Dinliyorum…"))
        // Robolectric records no real audio, so 3000 known bytes are written as the recording that
        // the flow uploads when Ekle is pressed.
        val audio = ByteArray(3000) { it.toByte() }
        File(activity.cacheDir, "dikte.m4a").writeBytes(audio)
        click("Ekle")
        waitUntil("transcript") { text != "Not:" }
        // The stub echoes the size of the request body, which must be larger than the 3000 audio
        // bytes because the upload wraps them.
        val sent = Regex("Not: (\\d+) bayt ses").matchEntire(text)?.groupValues?.get(1)?.toInt()
        assertTrue("$text", sent != null && sent > audio.size)
        // Picking "Yapay zekâ" is remembered as the "gemini" engine.
        assertEquals("gemini", DoSpeech.engine(app))
        assertFalse(shows("Ekle"))
    }

    @Test
    fun updateCheckFindsFeedAndInstallsDownloadedApk() {
        // Without this permission the update flow could not hand the apk to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // DoUpdates is shared by all tests, so its state is reset before the check is started.
        DoUpdates.state = UpdateState.Idle
        val activity = host { DoGeneralSection() }
        click("Güncellemeleri denetle")
        waitUntil("feed") { DoUpdates.state is UpdateState.Available }
        val info = (DoUpdates.state as UpdateState.Available).info
        assertEquals(40002 to "${server.url}/updates/domeet.apk", info.code to info.url)
        assertEquals("Yeni sürüm hazır", DoPopup.current?.title)
        click("Güncelle")
        waitUntil("installer") { DoPopup.current?.title == "Yükleniyor" }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        // The downloaded file takes the version code from the feed entry in its name, here
        // update-40002.apk, and must match the stub's apk byte for byte.
        assertTrue(server.apk.contentEquals(File(activity.cacheDir, "update-40002.apk").readBytes()))
    }

    @Test
    fun eightTapsOpenServerDialogWhichSavesAddress() {
        launch()
        DoUpdates.state = UpdateState.Idle
        // The first seven taps on the title do nothing; the dialog opens only on the eighth.
        repeat(7) { click("DoMeet") }
        assertFalse(DoServer.dialogOpen)
        click("DoMeet")
        assertTrue(DoServer.dialogOpen && shows("Güncelleme sunucusu"))
        type("http://localhost:${server.port}/")
        click("Kaydet")
        // The trailing slash that was typed is dropped when the address is saved.
        assertEquals("http://localhost:${server.port}", DoKit.server)
        assertFalse(DoServer.dialogOpen)
        // Saving the address starts an update check against the new server.
        waitUntil("check against it") { DoUpdates.state is UpdateState.Available }
    }

    @Test
    fun crashWritesTraceAndOpensCrashScreen() {
        ShadowBuild.setFingerprint("device")
        // The process-wide handler and security manager are saved so the finally block can restore
        // them for other tests.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val security = System.getSecurityManager()
        try {
            DoCrash.install(app)
            // Turns System.exit from the crash handler into a SecurityException so the test JVM
            // keeps running; checkPermission allows everything else, including restoring the
            // manager afterwards.
            System.setSecurityManager(object : SecurityManager() {
                override fun checkPermission(perm: java.security.Permission?) {}
                override fun checkExit(status: Int) = throw SecurityException("exit $status")
            })
            // runCatching swallows the exit exception after the handler has written the trace and
            // started the crash screen.
            runCatching { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("patladı")) }
        } finally {
            System.setSecurityManager(security)
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        assertTrue(File(app.filesDir, DoCrash.FILE).readText().contains("IllegalStateException: patladı"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, started.component?.className)
        val screen = Robolectric.buildActivity(CrashActivity::class.java, started).setup().get()
        // The crash screen is built from plain views rather than Compose, so its buttons are found
        // by walking the view tree.
        buttons(screen.window.decorView).first { it.text == "Kopyala" }.performClick()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("patladı"))
    }

    /**
     * Depth-first collection of every Button under v; a view that is neither a Button nor a
     * ViewGroup contributes nothing.
     */
    private fun buttons(v: View): List<Button> =
        if (v is Button) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { buttons(g.getChildAt(it)) } }.orEmpty()

    @Test
    fun sharedConfigIsTakenOnlyFromFamily() {
        val cfg = AiConfig(AiProvider.Claude, keys = mapOf(AiProvider.Claude to "sk-ant", AiProvider.Gemini to "g-1"))
        DoAi.save(app, cfg)
        val sent = DoAi.config(app)
        // Saving with sharing on broadcasts the config, with a PendingIntent in "auth", to the
        // note app's package.
        val share = shadowOf(app).broadcastIntents.first { it.action == DoKeyShare.ACTION && it.`package` == DoSend.NOTE }
        // Clears the local config without broadcasting, so only the receiver below can restore it.
        DoAi.save(app, AiConfig(), share = false)
        val auth = share.getParcelableExtra<android.app.PendingIntent>("auth")!!
        // A share whose PendingIntent was created by any other package is ignored, leaving DoAi
        // unconfigured.
        shadowOf(auth).setCreatorPackage("com.baska")
        DoKeyReceiver().onReceive(app, share)
        assertFalse(DoAi.ready(app))
        shadowOf(auth).setCreatorPackage(DoSend.NOTE)
        DoKeyReceiver().onReceive(app, share)
        assertEquals(sent, DoAi.config(app))
    }

    @Test
    fun toNoteSendsToNoteAppOrChooser() {
        // With no note app installed, the text is offered through a chooser that wraps the
        // ACTION_SEND intent.
        DoSend.toNote(app, "Toplantı", "Özet")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Özet", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT))
        // Once the note package is installed, the send goes straight to it and carries the title
        // as its subject.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = DoSend.NOTE })
        DoSend.toNote(app, "Toplantı", "Özet")
        val direct = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SEND, DoSend.NOTE, "Toplantı"), listOf(direct.action, direct.`package`, direct.getStringExtra(Intent.EXTRA_SUBJECT)))
    }

    @Test
    fun pickedAccentIsAppliedAndKept() {
        try {
            host { DoColorPicker(DoColors.accent, { DoKit.setAccent(it) }) }
            // Index 1 is the second clickable node without a label in the picker's window, the one
            // that sets this accent.
            tapUnlabelled(within = "+", index = 1)
            assertEquals(Color(0xFFFF4D4D), DoColors.accent)
            // Resets the live accent so that the check after init can only pass if the picked
            // value was stored and read back.
            DoColors.accent = DoColors.defaultAccent
            DoKit.init(app, "DoMeet")
            assertEquals(Color(0xFFFF4D4D), DoColors.accent)
        } finally { DoKit.setAccent(null) }
    }

    @Test
    fun hapticsSwitchTurnsOffAndStaysOff() {
        host { DoGeneralSection() }
        assertTrue(DoHaptics.enabled)
        click("Titreşim")
        assertFalse(DoHaptics.enabled)
        // Turns the flag back on by hand; init must then restore the stored off value.
        DoHaptics.enabled = true
        DoKit.init(app, "DoMeet")
        assertFalse(DoHaptics.enabled)
        // Clicking the switch again turns haptics back on.
        click("Titreşim")
        assertTrue(DoHaptics.enabled)
    }
}
