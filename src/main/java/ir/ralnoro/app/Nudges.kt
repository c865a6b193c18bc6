/*
 * Polls a server on a chain of one-shot alarms and shows each returned nudge as a notification, at
 * most once per MIN_GAP_MS using NotifGate's last-shown time. setAuth stores the token and arms
 * the alarm, which broadcasts ACTION_POLL to NudgeReceiver. poll shows any nudge it gets and then
 * re-arms, so the chain lasts only while a token is stored. noteTap and consumeTap carry a
 * notification tap into the app as a one-shot flag.
 */
package ir.ralnoro.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * پیام‌های دوستانه را به‌صورت دوره‌ای از سرور (حالت nudge-poll) می‌گیرد و با گپِ ۶ ساعته
 * به‌شکل نوتیف نشان می‌دهد؛ لمسِ نوتیف MainActivity را با EXTRA_NUDGE باز می‌کند.
 */
object Nudges {
    private const val API = "https://ralnoro.api.example/"
    private const val PREFS = "ralnoro_nudge"
    private const val CHANNEL_ID = "ralnoro_friend"
    private const val NOTIF_ID = 7102
    private const val REQ_POLL = 7103
    private const val POLL_MS = 90L * 60 * 1000 // هر ۹۰ دقیقه یک نوبتِ poll
    const val MIN_GAP_MS = 6L * 60 * 60 * 1000 // حداقل ۶ ساعت بین دو نوتیفِ دوستانه
    const val EXTRA_NUDGE = "suv_nudge"
    const val ACTION_POLL = "ir.ralnoro.app.NUDGE_POLL"

    /**
     * Stores two keys: token, the session token, and tap, the pending notification-tap flag.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * True below Android 13, where there is no runtime grant; otherwise reflects
     * POST_NOTIFICATIONS.
     */
    fun hasNotifPermission(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    // ── sessionToken برای polling ───────────────────────────────────────────
    fun setAuth(ctx: Context, token: String) {
        val t = token.trim()
        // Blank or overlong tokens act as sign-out: a 301-character token clears the stored one
        // and cancels the pending alarm instead of being saved.
        if (t.isEmpty() || t.length > 300) { prefs(ctx).edit().remove("token").apply(); cancel(ctx); return }
        prefs(ctx).edit().putString("token", t).apply()
        // Re-arming reuses pollIntent, so any earlier pending alarm is replaced rather than
        // duplicated.
        schedule(ctx)
    }

    // ── زمان‌بندی نوبت بعدی پس از ۹۰ دقیقه (setAndAllowWhileIdle) ────
    fun schedule(ctx: Context) {
        runCatching {
            // runCatching is inline, so this return leaves schedule itself; without a token no
            // alarm is set and the chain stops.
            if ((prefs(ctx).getString("token", "") ?: "").isEmpty()) return
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The alarm fires once and may fire during Doze, though the system can defer it; only
            // poll re-arms it.
            am.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + POLL_MS,
                pollIntent(ctx)
            )
        }
    }

    private fun cancel(ctx: Context) {
        runCatching { (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pollIntent(ctx)) }
    }

    /**
     * Turns the tap extra into a stored flag and strips the extra, so handling the same intent
     * again does not count the tap twice.
     */
    fun noteTap(ctx: Context, intent: Intent?) {
        runCatching {
            if (intent?.getBooleanExtra(EXTRA_NUDGE, false) == true) {
                prefs(ctx).edit().putBoolean("tap", true).apply()
                intent.removeExtra(EXTRA_NUDGE)
            }
        }
    }

    /**
     * Read-and-clear: reports a recorded tap once, then returns false until the next tap.
     */
    fun consumeTap(ctx: Context): Boolean {
        val p = prefs(ctx)
        val v = p.getBoolean("tap", false)
        if (v) p.edit().putBoolean("tap", false).apply()
        return v
    }

    // ── نوبتِ دوره: POST nudge-poll → show → re-arm ─────────────────────────
    fun poll(ctx: Context) {
        // Performs blocking network I/O, so it must run off the main thread.
        val tok = prefs(ctx).getString("token", "") ?: ""
        if (tok.isEmpty()) return
        var authDead = false
        try {
            val conn = (URL(API).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 10_000; readTimeout = 25_000; doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }
            val body = JSONObject().put("mode", "nudge-poll").put("sessionToken", tok).toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Error bodies are read too, so the error field can be checked; a null errorStream
            // leaves text empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            conn.disconnect()
            if (text.isNotBlank()) {
                val j = JSONObject(text)
                // Only ok:true with a nudge object shows anything; a missing title falls back to
                // Ralnoro.
                if (j.optBoolean("ok", false)) {
                    j.optJSONObject("nudge")?.let {
                        show(ctx, it.optString("title", "Ralnoro"), it.optString("text", ""))
                    }
                } else if (j.optString("error") == "NOT_AUTHENTICATED") authDead = true
            }
        } catch (_: Throwable) { /* خطای شبکه: نوبت بعدی دوباره تلاش می‌کند */ }
        // Only NOT_AUTHENTICATED ends the chain by dropping the token; network faults, bad JSON
        // and other errors all re-arm.
        if (authDead) prefs(ctx).edit().remove("token").apply() else schedule(ctx)
    }

    private fun show(ctx: Context, title: String, text: String) {
        if (text.isBlank()) return
        if (!hasNotifPermission(ctx)) return
        // گپ ۶-ساعته
        if (System.currentTimeMillis() - NotifGate.last(ctx) < MIN_GAP_MS) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "\u067e\u06cc\u0627\u0645\u200c\u0647\u0627\u06cc \u062f\u0648\u0633\u062a\u0627\u0646\u0647\u200c\u06cc \u0633\u0648\u0648\u0631\u0646\u0648",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        // CLEAR_TOP clears activities above an existing MainActivity instead of stacking a new
        // one.
        val open = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_NUDGE, true)
        val pi = PendingIntent.getActivity(
            ctx, NOTIF_ID, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_ralnoro)
            .setContentTitle(title.ifBlank { "Ralnoro" })
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        nm.notify(NOTIF_ID, n)
        // The time is marked only after notify, so the gap starts from a nudge that was actually
        // posted.
        NotifGate.mark(ctx)
    }

    private fun pollIntent(ctx: Context) =
        PendingIntent.getBroadcast(
            ctx, REQ_POLL,
            Intent(ctx, NudgeReceiver::class.java).setAction(ACTION_POLL),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
}
