package ir.ralnoro.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * آلارمِ nudge-poll: درخواستِ شبکه بیرون از نخِ اصلی اجرا می‌شود (goAsync).
 */
class NudgeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Nudges.ACTION_POLL) return
        val pending = goAsync()
        val app = context.applicationContext
        Thread { try { Nudges.poll(app) } finally { pending.finish() } }.start()
    }
}
