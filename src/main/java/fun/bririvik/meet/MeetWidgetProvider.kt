/*
 * Builds the home-screen widget's views from MeetStore data and wires its three tap targets to
 * MainActivity. onUpdate serves the system's update requests, and refreshAll lets the app push the
 * same views to every placed widget instance. buildViews picks the text by priority: next
 * scheduled meeting first, then the most recent history entry, then a fixed prompt.
 */
package `fun`.bririvik.meet

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Ana ekran widget'i — tek dokunuşla DoMeet açar; yaklaşan veya son odayı gösterir.
 */
class MeetWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // buildViews reads MeetStore, so the store is initialised before any views are built.
        MeetStore.init(context)
        // A new RemoteViews is built for each widget id here, unlike refreshAll, which builds once
        // and shares the result.
        ids.forEach { manager.updateAppWidget(it, buildViews(context)) }
    }

    companion object {
        fun refreshAll(context: Context) {
            try {
                val mgr = AppWidgetManager.getInstance(context)
                val ids = mgr.getAppWidgetIds(
                    ComponentName(context, MeetWidgetProvider::class.java),
                )
                // With no widgets placed, building views and PendingIntents is skipped entirely.
                if (ids.isEmpty()) return
                val views = buildViews(context)
                ids.forEach { mgr.updateAppWidget(it, views) }
            } catch (_: Throwable) {
                /* widget güncellemesi her koşulda sessizce yutulur */
            }
        }

        private fun buildViews(context: Context): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_meet)
            val next = MeetStore.nextScheduled()
            // The first history entry is treated as the most recent room; an empty history gives
            // null and falls through to the default text.
            val last = MeetStore.history.firstOrNull()
            val tr = Locale("tr", "TR")
            when {
                next != null -> {
                    // The pattern gives day, short Turkish month name and 24-hour time, followed
                    // by the room code in the subtitle.
                    val fmt = SimpleDateFormat("dd MMM HH:mm", tr).format(Date(next.scheduledAt))
                    views.setTextViewText(R.id.w_title, next.title)
                    views.setTextViewText(R.id.w_sub, "$fmt · ${next.code}")
                }
                last != null -> {
                    // A room saved with an empty title shows its code as the title instead.
                    views.setTextViewText(R.id.w_title, last.title.ifEmpty { last.code })
                    views.setTextViewText(R.id.w_sub, "Son oda · ${last.code}")
                }
                else -> {
                    views.setTextViewText(R.id.w_title, "DoMeet")
                    views.setTextViewText(R.id.w_sub, "Oda kodu ile hemen bağlan")
                }
            }

            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // the open intent carries the current code after each refresh; the distinct request
            // codes 10, 11 and 12 keep the three intents separate.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val newRoom = PendingIntent.getActivity(
                context,
                10,
                Intent(context, MainActivity::class.java).setAction("fun.bririvik.meet.NEW_ROOM"),
                flags,
            )
            val join = PendingIntent.getActivity(
                context,
                11,
                Intent(context, MainActivity::class.java).setAction("fun.bririvik.meet.JOIN_ROOM"),
                flags,
            )
            val open = PendingIntent.getActivity(
                context,
                12,
                Intent(context, MainActivity::class.java).also {
                    // Without a scheduled meeting the intent has no action or extra and simply
                    // launches MainActivity.
                    if (next != null) {
                        it.action = "fun.bririvik.meet.OPEN_CODE"
                        it.putExtra("code", next.code)
                    }
                },
                flags,
            )
            // Taps on the root open the app, while the new-room and join buttons have their own
            // actions.
            views.setOnClickPendingIntent(R.id.w_root, open)
            views.setOnClickPendingIntent(R.id.w_new, newRoom)
            views.setOnClickPendingIntent(R.id.w_join, join)
            return views
        }
    }
}
