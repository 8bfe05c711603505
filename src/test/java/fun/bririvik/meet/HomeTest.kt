/*
 * Covers the home screen flows outside a call: history rows, scheduled meetings with their alarm,
 * notification and share, the home-screen widget, LAN hosting and discovery, and the settings
 * rows. Each test seeds MeetStore or the engine, launches the activity and clicks by label. The
 * assertions read MeetStore, the engine, or Robolectric shadows of system services, such as
 * alarms, notifications, the clipboard and started activities.
 */
package `fun`.bririvik.meet

import android.app.AlarmManager
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {
    @Test
    fun historyRowsPinRenameCopyDeleteAndClear() {
        // Clicks act on the first matching row, which the assertions expect to be bbb-3333-bbb,
        // the room recorded last.
        MeetStore.recordRoom("aaa-2222-aaa")
        MeetStore.recordRoom("bbb-3333-bbb")
        val activity = launch()
        click("Sabitle")
        assertTrue(MeetStore.history.first { it.code == "bbb-3333-bbb" }.pinned)
        click("Yeniden adlandır")
        type("Haftalık")
        click("Kaydet")
        assertEquals("Haftalık", MeetStore.history.first { it.code == "bbb-3333-bbb" }.title)
        click("Kodu kopyala")
        assertEquals("bbb-3333-bbb", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        // Deleting bbb-3333-bbb must leave only aaa-2222-aaa, and clicking that code opens its
        // lobby.
        click("Sil")
        assertEquals(listOf("aaa-2222-aaa"), MeetStore.history.map { it.code })
        click("aaa-2222-aaa")
        assertEquals("aaa-2222-aaa", (activity.nav.current as Screen.Lobby).code)
        activity.nav.go(Screen.Settings)
        idle()
        click("Oda geçmişini temizle")
        assertTrue(MeetStore.history.isEmpty())
    }

    @Test
    fun scheduledMeetingRemindsSharesAndJoins() {
        val activity = launch()
        click("Planlı")
        click("planla")
        type("Planlama", 0)
        // The alarm is expected 5 × 60 000 = 300 000 ms before scheduledAt, and firing its
        // PendingIntent must post one notification whose text ends with the meeting code.
        type("10", 1)
        click("Planla")
        val meeting = MeetStore.scheduled.single()
        assertEquals("Planlama", meeting.title)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(meeting.scheduledAt - 5 * 60_000L, alarm.triggerAtTime)
        alarm.operation!!.send()
        idle()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertTrue(notification.extras.getString("android.text")!!.endsWith(meeting.code))
        // Icon 0 beside the title shares: the started activity wraps an intent whose EXTRA_TEXT is
        // the code. Icon 1, used after returning to the Planlı tab, deletes the meeting and must
        // cancel its alarm.
        clickIconNear("Planlama", 0)
        assertEquals(meeting.code, shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        click("Odaya katıl")
        assertEquals(meeting.code, (activity.nav.current as Screen.Lobby).code)
        activity.nav.back()
        idle()
        click("Planlı")
        clickIconNear("Planlama", 1)
        assertTrue(MeetStore.scheduled.isEmpty())
        assertFalse(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.any { it.operation == alarm.operation })
    }

    @Test
    fun widgetShowsTheLastRoomAndOpensNewRoom() {
        MeetStore.recordRoom("wid-2345-get")
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Creating the widget through the shadow runs the provider's update, and its subtitle must
        // read "Son oda · " followed by the last recorded code.
        val id = widgets.createWidget(MeetWidgetProvider::class.java, R.layout.widget_meet)
        val view = widgets.getViewFor(id)
        assertEquals("Son oda · wid-2345-get", view.findViewById<android.widget.TextView>(R.id.w_sub)!!.text.toString())
        // Clicking w_new must start a NEW_ROOM activity, and launching that intent must open the
        // lobby.
        view.findViewById<android.view.View>(R.id.w_new)!!.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals("fun.bririvik.meet.NEW_ROOM", started.action)
        assertTrue(launch(started).nav.current is Screen.Lobby)
    }

    @Test
    fun lanRoomIsHostedFoundAndJoined() {
        MeetEngine.joinRoom(app, "lan-2345-oda", "Ayşe", mic = true, cam = false, audioOnlyMode = false, lanMode = true)
        waitUntil("LAN welcome") { MeetEngine.status == ConnectionStatus.CONNECTED }
        // The guest reaches the hosted room at lanHostAddress, and the welcome's hostId must be
        // the local peer id.
        val guest = Peer("http://${MeetEngine.lanHostAddress}:${MeetEngine.lanHostPort}", "lan-2345-oda").join()
        assertEquals(MeetEngine.localPeerId, guest.next("welcome").getString("hostId"))
        waitUntil("guest shown") { MeetEngine.participants.size == 2 }
        MeetEngine.leaveRoom()
        MeetStore.updatePrefs { it.copy(lanDiscovery = true) }
        // After leaving, discovery is turned on and a room is added straight to discoveredRooms,
        // so the list shows it without any network search.
        LanMeetManager.discoveredRooms.add(LanRoom("lan-2345-oda", "192.0.2.7", 4567, "Yerel Ağ Odası"))
        val activity = launch()
        click("Yerel ağ")
        click("Yerel Ağ Odası")
        assertEquals(Screen.Lobby("lan-2345-oda", false, true, "192.0.2.7", 4567), activity.nav.current)
    }

    @Test
    fun settingsRowsSavePrefs() {
        val activity = launch()
        click("Ayarlar")
        assertEquals(Screen.Settings, activity.nav.current)
        click("Görünen ad")
        type("Zeynep")
        click("Kaydet")
        click("Mikrofon kapalı katıl")
        click("Video kalitesi")
        // Picks the last quality's label in the dialog and confirms it with "Tamam".
        click(VideoQuality.entries.last().label)
        click("Tamam")
        click("TURN sunucusu")
        type("turn:localhost:3478")
        click("Kaydet")
        // The LAN setting is read before its row is clicked, so the saved value must be its
        // opposite.
        val lan = MeetStore.prefs.lanDiscovery
        click("Yerel ağ keşfi")
        val prefs = MeetStore.prefs
        assertEquals("Zeynep", prefs.displayName)
        assertTrue(prefs.joinMicMuted)
        assertEquals(VideoQuality.entries.last(), prefs.defaultQuality)
        assertEquals("turn:localhost:3478", prefs.turnUrl)
        assertEquals(!lan, prefs.lanDiscovery)
        // After MeetStore.reset, prefs must equal those read just before it, so every change above
        // was stored.
        MeetStore.reset(app)
        assertEquals(prefs, MeetStore.prefs)
    }
}
