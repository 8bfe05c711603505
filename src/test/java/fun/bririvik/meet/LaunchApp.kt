/*
 * The README's start command (not a test: surefire leaves Launch* out unless asked for by name).
 * Starts the stub server, points the app's server settings at it, builds MainActivity with the
 * intent given by -Dlaunch.action / -Dlaunch.code under Robolectric, and writes a PNG of the window
 * to target/screen.png (or -Dlaunch.png).
 */
package `fun`.bririvik.meet

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        val server = StubServer().apply { start() }
        val context = RuntimeEnvironment.getApplication()
        MeetStore.init(context)
        MeetStore.updatePrefs { p -> p.copy(serverHost = "localhost:${server.port}") }
        `fun`.bririvik.kit.DoKit.init(context, "DoMeet")
        `fun`.bririvik.kit.DoKit.server = "http://localhost:${server.port}"
        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("launch.action")?.let { intent.action = it }
        System.getProperty("launch.code")?.let { intent.putExtra("code", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File(System.getProperty("launch.png") ?: "target/screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${activity.nav.current} -> ${out.absolutePath}")
        server.close()
    }
}
