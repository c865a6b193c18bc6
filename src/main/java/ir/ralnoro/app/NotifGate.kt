package ir.ralnoro.app

import android.content.Context

/**
 * زمانِ آخرین نوتیفِ دوستانه؛ Nudges و Reminders هر دو آن را می‌خوانند تا هیچ‌کدام در گپِ دیگری نیاید.
 */
object NotifGate {
    private const val PREFS = "ralnoro_notif_gate"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun last(ctx: Context): Long = prefs(ctx).getLong("last", 0L)

    fun mark(ctx: Context) { prefs(ctx).edit().putLong("last", System.currentTimeMillis()).apply() }
}
