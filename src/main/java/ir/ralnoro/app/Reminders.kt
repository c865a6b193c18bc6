/*
 * Keeps one daily reminder alarm tied to the time the app was last opened, which is stored in
 * preferences. onAppOpen records that time and re-arms the alarm. schedule places it a day after
 * the last open, or a day from now if that moment has passed. The alarm targets ReminderReceiver,
 * and show posts a notification only when a full day has passed, notification permission is held,
 * and NotifGate's shared gap has elapsed. It then marks the gate so Nudges also waits.
 */
package ir.ralnoro.app

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * یادآورِ روزانه: اگر برنامه یک روز باز نشده باشد، یک نوتیفِ دوستانه؛ آلارم همیشه یک روز پس از آخرین باز شدن.
 */
object Reminders {
    private const val PREFS = "ralnoro_remind"
    private const val CHANNEL_ID = "ralnoro_remind"
    private const val NOTIF_ID = 7201
    /**
     * A fixed request code with FLAG_UPDATE_CURRENT gives an equal PendingIntent each time, so
     * every schedule replaces the previous alarm instead of adding another.
     */
    private const val REQ_REMIND = 7202
    /**
     * One day in milliseconds, 86,400,000.
     */
    private const val DAY_MS = 24L * 60 * 60 * 1000
    const val ACTION_REMIND = "ir.ralnoro.app.REMIND"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun markOpened(ctx: Context) { prefs(ctx).edit().putLong("opened", System.currentTimeMillis()).apply() }

    fun onAppOpen(act: Activity) {
        markOpened(act)
        schedule(act)
    }

    fun schedule(ctx: Context) {
        // Any failure while getting the alarm service or setting the alarm is swallowed, which
        // leaves no alarm and no report.
        runCatching {
            // Example: opened at T gives T + DAY_MS. If the app was never opened, "opened" is 0,
            // so 0 + DAY_MS is in the past and the alarm lands at now + DAY_MS.
            val now = System.currentTimeMillis()
            // A due time already past (no open since the last reminder) moves a day from now.
            val at = (prefs(ctx).getLong("opened", 0L) + DAY_MS).let { if (it <= now) now + DAY_MS else it }
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // setAndAllowWhileIdle may fire during Doze but gives no exact timing.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, remindIntent(ctx))
        }
    }

    fun show(ctx: Context) {
        val now = System.currentTimeMillis()
        // An app that was never opened reads 0 here, so this check always passes for it.
        if (now - prefs(ctx).getLong("opened", 0L) < DAY_MS) return
        if (!Nudges.hasNotifPermission(ctx)) return
        // Uses the gap constant owned by Nudges, so both kinds of notification are spaced by the
        // same rule.
        if (now - NotifGate.last(ctx) < Nudges.MIN_GAP_MS) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists with this id does not duplicate it.
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "یادآوری‌ها", NotificationManager.IMPORTANCE_DEFAULT))
        val open = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pi = PendingIntent.getActivity(ctx, NOTIF_ID, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_ralnoro)
            .setContentTitle("Ralnoro")
            .setContentText("دلمان برایت تنگ شده؛ سری به رال‌نورو بزن 👋")
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // The same id every time means a new reminder replaces one that is still showing.
        nm.notify(NOTIF_ID, n)
        NotifGate.mark(ctx)
    }

    private fun remindIntent(ctx: Context) =
        PendingIntent.getBroadcast(
            ctx, REQ_REMIND,
            Intent(ctx, ReminderReceiver::class.java).setAction(ACTION_REMIND),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
}
