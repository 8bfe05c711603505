/*
 * Runs a started service that keeps a call going in the background, driven entirely by intent
 * actions. The companion helpers send start, screen-share or update intents, and the notification
 * buttons send toggle and leave intents back to this same service, so every path goes through
 * onStartCommand. Start paths set screenShareRequested, take the CPU wake lock, recheck the
 * proximity lock and then promote to foreground, where the type bits come from that flag and the
 * current permissions. All call state shown or changed lives in MeetEngine, and onDestroy releases
 * both wake locks.
 */
package `fun`.bririvik.meet

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Keeps the call running while the activity is in the background: an ongoing
 * notification with control buttons, a partial CPU wake lock and an optional
 * proximity screen-off lock.
 *
 * On Android 14+ the foreground service type bit-mask is computed from the
 * permissions held right now and passed explicitly to `startForeground`; if
 * that start fails, an untyped `startForeground` is used instead.
 */
class MeetCallService : Service() {

    /**
     * Held from a start action until onDestroy; it is not reference counted, so a single release
     * frees it.
     */
    private var cpuWakeLock: PowerManager.WakeLock? = null
    /**
     * Stays null on devices that lack the proximity wake lock level.
     */
    private var proximityLock: PowerManager.WakeLock? = null
    /**
     * Read by foregroundTypeFlags and promoteForeground, so it must be set before
     * promoteForeground runs; only ACTION_START_SCREEN sets it to true.
     */
    private var screenShareRequested = false

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Every branch returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent has a null action and falls into the else branch.
        when (intent?.action) {
            ACTION_LEAVE -> {
                // The room is left before stopSelf, and onDestroy then releases the locks.
                MeetEngine.leaveRoom()
                stopSelf()
                return START_NOT_STICKY
            }
            // Rebuilding the notification flips the mic button label to match the new state.
            ACTION_TOGGLE_MIC -> { MeetEngine.toggleMic(); refreshNotif(); return START_NOT_STICKY }
            ACTION_TOGGLE_SPEAKER -> {
                // A route change can move onto or off the earpiece, which is one of the proximity
                // lock conditions.
                MeetEngine.cycleAudioRoute()
                updateProximityLock()
                refreshNotif(); return START_NOT_STICKY
            }
            ACTION_UPDATE -> {
                // An update that arrives after the call has ended stops the service instead of
                // reposting the notification.
                if (!MeetEngine.isInCall) { stopSelf(); return START_NOT_STICKY }
                updateProximityLock()
                refreshNotif(); return START_NOT_STICKY
            }
            ACTION_START_SCREEN -> {
                screenShareRequested = true
                // This branch takes no CPU lock and leaves the proximity lock alone; it only
                // promotes again with the media projection bit.
                promoteForeground()
                return START_NOT_STICKY
            }
            ACTION_START -> {
                // A fresh start drops any earlier screen-share request, so the media projection
                // type is not claimed again.
                screenShareRequested = false
                acquireCpuLock()
                updateProximityLock()
                promoteForeground()
                return START_NOT_STICKY
            }
            else -> {
                // Unknown actions and null intents are treated like ACTION_START.
                screenShareRequested = false
                acquireCpuLock()
                updateProximityLock()
                promoteForeground()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Foreground-service type bitmask for Android 14+: each bit is claimed only
     * when its matching runtime permission is granted.
     */
    private fun foregroundTypeFlags(): Int {
        // Example: mic granted, camera denied and no screen share gives MICROPHONE only; with
        // nothing granted and no share, DATA_SYNC is returned.
        var t = 0
        val camOk = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        val micOk = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        // MICROPHONE (0x80) for the mic track, CAMERA (0x40) for the camera track.
        if (micOk) t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        if (camOk) t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        // MEDIA_PROJECTION (0x20) only when screen share was requested.
        if (screenShareRequested) t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        // Keep the bitmask non-zero so the service is never left untyped.
        return if (t == 0) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else t
    }

    private fun promoteForeground() {
        // The channel must exist before a notification can be posted on it.
        ensureChannel()
        val n = buildNotification()
        if (Build.VERSION.SDK_INT >= 34) {
            val t = foregroundTypeFlags()
            try {
                // Any throwable from the typed call sends control to the untyped fallback.
                startForeground(NOTIF_ID, n, t)
            } catch (_: Throwable) {
                // Typed start failed; fall back to an untyped foreground start.
                startForeground(NOTIF_ID, n)
            }
        } else {
            // Below Android 14: data sync, plus media projection while screen sharing.
            val t = if (screenShareRequested) {
                // Below API 34 these types are chosen without any permission check.
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            } else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            try { startForeground(NOTIF_ID, n, t) } catch (_: Throwable) {
                startForeground(NOTIF_ID, n)
            }
        }
    }

    /**
     * Reposting under NOTIF_ID replaces the foreground notification without changing the
     * foreground type; setOnlyAlertOnce keeps the update silent.
     */
    private fun refreshNotif() {
        ensureChannel()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIF_ID, buildNotification())
    }

    private fun ensureChannel() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only once; later calls find it and leave its existing settings
        // untouched.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(CHANNEL_ID, "Aktif toplantı", NotificationManager.IMPORTANCE_LOW)
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
        }
    }

    private fun buildNotification(): Notification {
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward rather than stacking a
        // new one.
        val open = PendingIntent.getActivity(
            this, 1, Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // An empty participant list still shows 1.
        val peers = MeetEngine.participants.size.coerceAtLeast(1)
        val dur = RoomCode.formatDuration(MeetEngine.elapsedSeconds)
        // The subtitle is the room code, the person count and the elapsed time, with a
        // screen-share suffix while sharing.
        val sub = "${MeetEngine.roomCode} · $peers kişi · $dur" +
            if (MeetEngine.screenSharing) " · Ekran paylaşılıyor" else ""
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif_meet)
            .setContentTitle("DoMeet · ${MeetEngine.status.label}")
            .setContentText(sub)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(open)
            .addAction(
                0,
                if (MeetEngine.micEnabled) "Sustur" else "Sesi aç",
                actionPi(2, ACTION_TOGGLE_MIC),
            )
            .addAction(
                0,
                if (MeetEngine.audioRoute == AudioRoute.SPEAKER) "Ahize" else "Hoparlör",
                actionPi(3, ACTION_TOGGLE_SPEAKER),
            )
            .addAction(0, "Ayrıl", actionPi(4, ACTION_LEAVE))
            .build()
    }

    /**
     * Each button uses its own request code, 2 to 4, with 1 used for the content intent; the
     * intent targets this service and is handled in onStartCommand.
     */
    private fun actionPi(code: Int, action: String): PendingIntent =
        PendingIntent.getService(
            this, code,
            Intent(this, MeetCallService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    @Suppress("DEPRECATION")
    private fun acquireCpuLock() {
        // A repeated start keeps the existing lock instead of creating a second one.
        if (cpuWakeLock?.isHeld == true) return
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DoMeet::CallCpu").apply {
                setReferenceCounted(false)
                // That is 21,600,000 ms; the lock lapses on its own even if onDestroy never runs,
                // and any failure leaves the service running without a lock.
                acquire(6 * 60 * 60 * 1000L) // safety cap: 6h
            }
        } catch (_: Throwable) { /* ignore */ }
    }

    @Suppress("DEPRECATION")
    private fun updateProximityLock() {
        // All four must hold. For example, on the earpiece with the camera on, the lock is
        // released and the screen stays on.
        val wantLock = MeetEngine.isInCall &&
            MeetStore.prefs.proximityScreenOff &&
            MeetEngine.audioRoute == AudioRoute.EARPIECE &&
            !MeetEngine.camEnabled
        try {
            if (!wantLock) {
                // The object is kept but unheld, so the next time the lock is wanted a fresh one
                // is created.
                proximityLock?.let { if (it.isHeld) it.release() }
                return
            }
            if (proximityLock?.isHeld == true) return
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                proximityLock = pm.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "DoMeet::Proximity",
                ).apply { setReferenceCounted(false); acquire(6 * 60 * 60 * 1000L) }
            }
        } catch (_: Throwable) { /* ignore */ }
    }

    override fun onDestroy() {
        // Each release sits in its own try, so a failure cannot skip the other release or
        // super.onDestroy.
        try { cpuWakeLock?.let { if (it.isHeld) it.release() } } catch (_: Throwable) {}
        try { proximityLock?.let { if (it.isHeld) it.release() } } catch (_: Throwable) {}
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "fun.bririvik.meet.CALL_START"
        const val ACTION_START_SCREEN = "fun.bririvik.meet.CALL_START_SCREEN"
        const val ACTION_UPDATE = "fun.bririvik.meet.CALL_UPDATE"
        const val ACTION_LEAVE = "fun.bririvik.meet.CALL_LEAVE"
        const val ACTION_TOGGLE_MIC = "fun.bririvik.meet.CALL_TOGGLE_MIC"
        const val ACTION_TOGGLE_SPEAKER = "fun.bririvik.meet.CALL_TOGGLE_SPEAKER"
        private const val CHANNEL_ID = "domeet_call"
        /**
         * startForeground and notify share this ID, so a refresh replaces the foreground
         * notification instead of adding a second one.
         */
        private const val NOTIF_ID = 4100

        /**
         * startForegroundService requires a prompt startForeground call, which the ACTION_START
         * branch makes through promoteForeground; any failure here is swallowed and the caller
         * gets no signal.
         */
        fun start(context: Context) {
            try {
                val i = Intent(context, MeetCallService::class.java).setAction(ACTION_START)
                ContextCompat.startForegroundService(context, i)
            } catch (_: Throwable) { /* best-effort */ }
        }

        /** Starts the service with the media-projection foreground type for screen sharing. */
        fun startForScreenShare(context: Context) {
            try {
                val i = Intent(context, MeetCallService::class.java).setAction(ACTION_START_SCREEN)
                ContextCompat.startForegroundService(context, i)
            } catch (_: Throwable) { /* best-effort */ }
        }

        /**
         * Uses a plain startService, and returns early once the call has ended.
         */
        fun updateNotification(context: Context) {
            if (!MeetEngine.isInCall) return
            try {
                val i = Intent(context, MeetCallService::class.java).setAction(ACTION_UPDATE)
                context.startService(i)
            } catch (_: Throwable) { /* best-effort */ }
        }

        fun stop(context: Context) {
            // Stopping triggers onDestroy, which releases the locks; the room is not left here.
            try { context.stopService(Intent(context, MeetCallService::class.java)) } catch (_: Throwable) {}
        }
    }
}
