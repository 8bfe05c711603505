/*
 * The launcher: starts the kit and the store, hands the widget, reminder, shortcut and link
 * intents to the navigator, and shows the four screens.
 */
package `fun`.bririvik.meet

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import `fun`.bririvik.kit.DoColors
import `fun`.bririvik.kit.DoCrash
import `fun`.bririvik.kit.DoKit
import `fun`.bririvik.kit.DoNavHost
import `fun`.bririvik.kit.DoNavigator
import `fun`.bririvik.kit.DoPopupHost
import `fun`.bririvik.kit.DoTheme

class MainActivity : ComponentActivity() {
    val nav = DoNavigator<Screen>(Screen.Home)
    private val focusJoin = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DoKit.init(this, "DoMeet")
        DoCrash.install(this)
        MeetStore.init(this)
        if (MeetEngine.isInCall) nav.go(Screen.Call) else handleIntent(intent)
        setContent {
            DoTheme {
                Box(Modifier.fillMaxSize().background(DoColors.background)) {
                    DoNavHost(nav) { screen ->
                        when (screen) {
                            Screen.Home -> HomeScreen(
                                onOpenLobby = { code, audioOnly, isLan, host, port -> nav.go(Screen.Lobby(code, audioOnly, isLan, host, port)) },
                                onSettings = { nav.go(Screen.Settings) },
                                focusJoin = focusJoin.value,
                            )
                            is Screen.Lobby -> LobbyScreen(screen, onBack = { nav.back() }, onJoined = { nav.replace(Screen.Call) })
                            Screen.Call -> CallScreen(onLeft = { nav.reset(Screen.Home) })
                            Screen.Settings -> SettingsScreen(onBack = { nav.back() })
                        }
                    }
                    DoPopupHost()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        if (MeetEngine.isInCall) {
            if (nav.current != Screen.Call) nav.go(Screen.Call)
            return
        }
        val audioOnly = MeetStore.prefs.audioOnlyDefault
        when (intent.action) {
            "fun.bririvik.meet.NEW_ROOM" -> nav.reset(Screen.Home).also { nav.go(Screen.Lobby(RoomCode.generate(), audioOnly)) }
            "fun.bririvik.meet.JOIN_ROOM" -> { nav.reset(Screen.Home); focusJoin.value = true }
            "fun.bririvik.meet.OPEN_CODE" -> intent.getStringExtra("code")?.let { openCode(it, audioOnly) }
            Intent.ACTION_VIEW -> intent.dataString?.let { openCode(RoomCode.extractFromInput(it), audioOnly) }
        }
    }

    private fun openCode(code: String, audioOnly: Boolean) {
        if (!RoomCode.isValid(code)) return
        nav.reset(Screen.Home)
        nav.go(Screen.Lobby(RoomCode.normalize(code), audioOnly))
    }
}
