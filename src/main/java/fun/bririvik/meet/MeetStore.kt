/*
 * MeetStore keeps the app's settings, room history and scheduled meetings in Compose state, so
 * screens that read them recompose when they change. init reads settings from SharedPreferences
 * and both lists from one JSON file in filesDir. Each list mutator changes memory first, then
 * saveData rewrites the whole file and refreshes widgets. Scheduled meetings with reminders get an
 * AlarmManager broadcast keyed by the meeting id. Until init has run, appContext is null, so
 * changes stay in memory only: nothing reaches disk and no alarms are set.
 */
package `fun`.bririvik.meet

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 *  Uygulama içi merkezi durum deposu.
 *
 *  Ayarlar `domeet_prefs` SharedPreferences içinde tutulur; oda geçmişi ve
 *  planlanan toplantılar `filesDir` altındaki `domeet.json` dosyasına tek bir
 *  JSON olarak yazılır (tmp+rename ile).
 */
object MeetStore {

    private const val PREFS_NAME = "domeet_prefs"
    private const val FILE_NAME = "domeet.json"

    /** Compose state — UI bunu okuyup değişimde recompose olur. */
    var prefs by mutableStateOf(MeetPrefs())
        private set
    /**
     * Newest first, because recordRoom inserts at index 0. Each normalized code appears at most
     * once, and recordRoom trims the list to 40 entries unless pinned entries block the trim.
     */
    val history = mutableStateListOf<RoomHistoryEntry>()
    /**
     * addScheduled keeps this sorted by scheduledAt, ascending. After loading, the order is
     * whatever order the file holds.
     */
    val scheduled = mutableStateListOf<ScheduledMeeting>()

    /**
     * Null until init. updatePrefs, saveData and the reminder helpers check it and skip their disk
     * or alarm work while it is null.
     */
    private var appContext: Context? = null
    private var loaded = false

    /** Ayarları ve listeleri yükle; aynı bağlamla tekrar çağrılırsa bir şey yapmaz. */
    fun init(context: Context) {
        val ctx = context.applicationContext
        // Repeated calls, for example from several activities, return early when filesDir matches.
        // A context with a different filesDir reloads everything.
        if (loaded && appContext?.filesDir == ctx.filesDir) return
        appContext = ctx
        loaded = true
        loadFromDisk(ctx)
    }

    /**
     * Clears memory and forces init to reload. The prefs and the JSON file are not deleted, so the
     * persisted state comes back.
     */
    fun reset(context: Context) {
        history.clear()
        scheduled.clear()
        prefs = MeetPrefs()
        loaded = false
        init(context)
    }

    private fun loadFromDisk(ctx: Context) {
        val sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Falls back to the device model cut to 24 characters. If the model is missing or blank,
        // the fallback is "Kullanıcı".
        val defaultName = sp.getString("displayName", null)
            ?: (Build.MODEL ?: "").take(24).ifBlank { "Kullanıcı" }
        val qualityName = sp.getString("defaultQuality", VideoQuality.MEDIUM.name) ?: VideoQuality.MEDIUM.name
        // A stored name that is not an enum constant makes valueOf throw, and the value then falls
        // back to MEDIUM.
        val quality = runCatching {
            VideoQuality.valueOf(qualityName)
        }.getOrDefault(VideoQuality.MEDIUM)

        // Eski varsayılan sunucu adresini bir kez yeni adrese taşı.
        val migrated = sp.getBoolean("migrated_meet_host", false)
        var host = sp.getString("serverHost", "meet.app.example") ?: "meet.app.example"
        if (!migrated) {
            if (host == "download.app.example") {
                sp.edit().putString("serverHost", "meet.app.example").putBoolean("migrated_meet_host", true).apply()
                host = "meet.app.example"
            } else {
                // Adrese dokunma; yalnızca bayrağı set et ki bir daha denemeyelim.
                sp.edit().putBoolean("migrated_meet_host", true).apply()
            }
        }

        // Assigning a new MeetPrefs instance is what notifies Compose readers.
        prefs = MeetPrefs(
            displayName = defaultName,
            serverHost = host,
            turnUrl = sp.getString("turnUrl", "") ?: "",
            turnUser = sp.getString("turnUser", "") ?: "",
            turnPass = sp.getString("turnPass", "") ?: "",
            joinMicMuted = sp.getBoolean("joinMicMuted", false),
            joinCamOff = sp.getBoolean("joinCamOff", false),
            defaultQuality = quality,
            keepInBackground = sp.getBoolean("keepInBackground", true),
            autoPip = sp.getBoolean("autoPip", true),
            audioOnlyDefault = sp.getBoolean("audioOnlyDefault", false),
            proximityScreenOff = sp.getBoolean("proximityScreenOff", true),
            lanDiscovery = sp.getBoolean("lanDiscovery", true),
        )

        // The lists are cleared first, so a missing file leaves both of them empty instead of
        // keeping stale entries.
        history.clear()
        scheduled.clear()
        val f = File(ctx.filesDir, FILE_NAME)
        if (!f.exists()) return
        // A malformed file or entry stops parsing without an error. Entries added before the
        // failure stay in the lists.
        runCatching {
            val root = JSONObject(f.readText())
            val hArr = root.optJSONArray("history") ?: JSONArray()
            for (i in 0 until hArr.length()) {
                val o = hArr.getJSONObject(i)
                history.add(
                    RoomHistoryEntry(
                        code = o.optString("code"),
                        title = o.optString("title"),
                        lastJoinedAt = o.optLong("lastJoinedAt"),
                        durationSec = o.optLong("durationSec"),
                        peakPeers = o.optInt("peakPeers", 1),
                        pinned = o.optBoolean("pinned", false),
                        isLan = o.optBoolean("isLan", false),
                        lanHost = o.optString("lanHost"),
                        lanPort = o.optInt("lanPort", 0),
                    )
                )
            }
            val sArr = root.optJSONArray("scheduled") ?: JSONArray()
            for (i in 0 until sArr.length()) {
                val o = sArr.getJSONObject(i)
                scheduled.add(
                    ScheduledMeeting(
                        id = o.optString("id").ifEmpty { UUID.randomUUID().toString() },
                        title = o.optString("title"),
                        code = o.optString("code"),
                        scheduledAt = o.optLong("scheduledAt"),
                        note = o.optString("note"),
                        reminderEnabled = o.optBoolean("reminderEnabled", true),
                    )
                )
            }
        }
    }

    // ─── Ayarlar ──────────────────────────────────────────────────────────

    fun updatePrefs(transform: (MeetPrefs) -> MeetPrefs) {
        // transform gets the current prefs, for example updatePrefs { p -> p.copy(autoPip = false) }.
        // Every field is rewritten, not just the one that changed.
        val np = transform(prefs)
        prefs = np
        val ctx = appContext ?: return
        // commit() değil apply(); disk yazımı arka planda çalışsın.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("displayName", np.displayName)
            .putString("serverHost", np.serverHost)
            .putString("turnUrl", np.turnUrl)
            .putString("turnUser", np.turnUser)
            .putString("turnPass", np.turnPass)
            .putBoolean("joinMicMuted", np.joinMicMuted)
            .putBoolean("joinCamOff", np.joinCamOff)
            .putString("defaultQuality", np.defaultQuality.name)
            .putBoolean("keepInBackground", np.keepInBackground)
            .putBoolean("autoPip", np.autoPip)
            .putBoolean("audioOnlyDefault", np.audioOnlyDefault)
            .putBoolean("proximityScreenOff", np.proximityScreenOff)
            .putBoolean("lanDiscovery", np.lanDiscovery)
            .apply()
    }

    // ─── Geçmiş ───────────────────────────────────────────────────────────

    fun recordRoom(
        code: String,
        title: String = "",
        durationSec: Long = 0L,
        peakPeers: Int = 1,
        isLan: Boolean = false,
        lanHost: String = "",
        lanPort: Int = 0,
    ) {
        // The normalized code is the key for history. Input that normalizes to empty is ignored.
        val c = RoomCode.normalize(code)
        if (c.isEmpty()) return
        val existing = history.find { it.code == c }
        // A blank title keeps the previous title, so rejoining a room does not erase a name the
        // user gave it.
        val newTitle = title.ifBlank { existing?.title ?: "" }
        val newEntry = RoomHistoryEntry(
            code = c,
            title = newTitle,
            lastJoinedAt = System.currentTimeMillis(),
            durationSec = if (durationSec > 0) durationSec else existing?.durationSec ?: 0L,
            peakPeers = maxOf(peakPeers, existing?.peakPeers ?: 1),
            pinned = existing?.pinned ?: false,
            isLan = isLan,
            lanHost = lanHost,
            lanPort = lanPort,
        )
        // Removing the entry and then inserting it at 0 moves a rejoined room to the front without
        // creating a duplicate.
        history.removeAll { it.code == c }
        history.add(0, newEntry)
        // Sabitli olmayanlardan en eskileri buda (limit 40).
        while (history.size > 40) {
            val lastIdx = history.indexOfLast { !it.pinned }
            if (lastIdx < 0) break
            history.removeAt(lastIdx)
        }
        saveData()
    }

    fun togglePin(code: String) {
        // The code is compared exactly as given, so it only matches if the caller passes the
        // stored, normalized form.
        val idx = history.indexOfFirst { it.code == code }
        if (idx < 0) return
        history[idx] = history[idx].copy(pinned = !history[idx].pinned)
        saveData()
    }

    fun renameHistory(code: String, title: String) {
        val idx = history.indexOfFirst { it.code == code }
        if (idx < 0) return
        // The title is trimmed and capped at 60 characters. An empty title is allowed here.
        history[idx] = history[idx].copy(title = title.trim().take(60))
        saveData()
    }

    fun deleteHistory(code: String) {
        history.removeAll { it.code == code }
        saveData()
    }

    fun clearHistory() {
        history.clear()
        saveData()
    }

    // ─── Planlanan toplantılar ────────────────────────────────────────────

    fun addScheduled(
        title: String,
        code: String,
        scheduledAt: Long,
        note: String = "",
        reminderEnabled: Boolean = true,
    ): ScheduledMeeting {
        // The title is capped at 80 characters and defaults to "Toplantı". An empty code gets a
        // generated one, and the note is capped at 240 characters.
        val s = ScheduledMeeting(
            id = UUID.randomUUID().toString(),
            title = title.trim().take(80).ifEmpty { "Toplantı" },
            code = RoomCode.normalize(code).ifEmpty { RoomCode.generate() },
            scheduledAt = scheduledAt,
            note = note.trim().take(240),
            reminderEnabled = reminderEnabled,
        )
        scheduled.add(s)
        if (scheduled.size > 1) {
            // sortBy is stable, so meetings with equal times keep their insertion order.
            scheduled.sortBy { it.scheduledAt }
        }
        saveData()
        // The reminder is set after saving, and only for meetings created with the reminder on.
        if (reminderEnabled) scheduleReminder(s)
        return s
    }

    fun deleteScheduled(id: String) {
        // The entry is looked up before removal so that its alarm is cancelled only if a meeting
        // with that id existed.
        val s = scheduled.find { it.id == id }
        scheduled.removeAll { it.id == id }
        saveData()
        s?.let { cancelReminder(it.id) }
    }

    fun nextScheduled(): ScheduledMeeting? {
        // A 15-minute grace period applies: a meeting at 10:00 is still returned as next at 10:14.
        val now = System.currentTimeMillis() - 15 * 60 * 1000L // 15 dk eski olanı da "next" say
        return scheduled.filter { it.scheduledAt >= now }.minByOrNull { it.scheduledAt }
    }

    private fun scheduleReminder(s: ScheduledMeeting) {
        val ctx = appContext ?: return
        // Toplantı zamanından 5 dk önce alarm kur (en erken 5 sn sonra).
        val min = System.currentTimeMillis() + 5_000L
        // The alarm aims for 5 minutes before the meeting, but never earlier than 5 seconds from
        // now. A meeting 3 minutes away is reminded in about 5 seconds.
        val reminderMillis = (s.scheduledAt - 5 * 60 * 1000L).coerceAtLeast(min)
        // Meetings already in the past get no alarm at all.
        if (s.scheduledAt < System.currentTimeMillis()) return
        try {
            val mgr = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val i = Intent(ctx, MeetReminderReceiver::class.java).apply {
                putExtra("id", s.id)
                putExtra("title", s.title)
                putExtra("code", s.code)
            }
            // The request code is id.hashCode(), and Intent extras do not count when
            // PendingIntents are matched. So cancelReminder can find this alarm by rebuilding the
            // same component and request code, and rescheduling the same id replaces it.
            val pi = PendingIntent.getBroadcast(
                ctx, s.id.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // RTC_WAKEUP with setAndAllowWhileIdle can fire during Doze, but the system may
            // deliver the alarm late.
            mgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminderMillis, pi)
        } catch (_: Throwable) {
            // Alarm kurulamazsa sessizce geçilir.
        }
    }

    private fun cancelReminder(id: String) {
        val ctx = appContext ?: return
        try {
            val mgr = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val i = Intent(ctx, MeetReminderReceiver::class.java)
            val pi = PendingIntent.getBroadcast(
                ctx, id.hashCode(), i,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            if (pi != null) mgr.cancel(pi)
        } catch (_: Throwable) {}
    }

    // ─── Disk I/O ─────────────────────────────────────────────────────────

    private fun saveData() {
        val ctx = appContext ?: return
        // Any serialization or write failure is swallowed here. Memory keeps the change while disk
        // keeps the previous file.
        runCatching {
            val root = JSONObject()
            val h = JSONArray()
            for (e in history) {
                h.put(JSONObject().apply {
                    put("code", e.code)
                    put("title", e.title)
                    put("lastJoinedAt", e.lastJoinedAt)
                    put("durationSec", e.durationSec)
                    put("peakPeers", e.peakPeers)
                    put("pinned", e.pinned)
                    put("isLan", e.isLan)
                    put("lanHost", e.lanHost)
                    put("lanPort", e.lanPort)
                })
            }
            val s = JSONArray()
            for (sc in scheduled) {
                s.put(JSONObject().apply {
                    put("id", sc.id)
                    put("title", sc.title)
                    put("code", sc.code)
                    put("scheduledAt", sc.scheduledAt)
                    put("note", sc.note)
                    put("reminderEnabled", sc.reminderEnabled)
                })
            }
            root.put("history", h)
            root.put("scheduled", s)
            val tmp = File(ctx.filesDir, "$FILE_NAME.tmp")
            val f = File(ctx.filesDir, FILE_NAME)
            // The full JSON document is rewritten on every mutation, including single renames or
            // pin toggles.
            tmp.writeText(root.toString())
            // Önce geçici dosyaya yaz, sonra asıl dosyanın yerine taşı.
            tmp.renameTo(f)
            // Widget'ları tazele.
            MeetWidgetProvider.refreshAll(ctx)
        }
    }
}
