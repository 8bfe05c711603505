/*
 * Turns a broadcast into a high-importance notification whose tap and "join" action both open
 * MainActivity with the room code. The title falls back to fixed text, an intent with no code
 * shows nothing, and the channel is created on first use.
 */
package `fun`.bririvik.meet

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

class MeetReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra("title") ?: "Planlı toplantı"
        val code = intent.getStringExtra("code") ?: return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel("domeet_reminders") == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    "domeet_reminders", "Toplantı hatırlatıcıları",
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }
        // Using the code's hashCode as the request code keeps different codes' PendingIntents
        // apart, and FLAG_UPDATE_CURRENT refreshes the extras when the same code comes again.
        val openIntent = PendingIntent.getActivity(
            context,
            code.hashCode(),
            Intent(context, MainActivity::class.java).apply { action = "fun.bririvik.meet.OPEN_CODE"; putExtra("code", code) },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(context, "domeet_reminders")
            .setSmallIcon(R.drawable.ic_notif_meet)
            .setContentTitle(title)
            .setContentText("Toplantı yaklaşıyor · Oda kodu: $code")
            .setAutoCancel(true)
            .setContentIntent(openIntent)
            .addAction(0, "Katıl", openIntent)
            .build()
        // The id is 4200 plus the hash's low byte, so it stays within 4200–4455, and two codes
        // sharing that byte replace each other's notification.
        nm.notify(4200 + (code.hashCode() and 0xFF), notif)
    }
}
