package ir.ralnoro.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * دریافت‌گر آلارم: نمایش یادآوری و زمان‌بندی دوباره، و بازآرایی پس از boot.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // runCatching keeps a failure from crashing the receiver.
        runCatching {
            when (intent?.action) {
                Reminders.ACTION_REMIND -> {
                    Reminders.show(context)
                    // The next reminder is scheduled after this one is shown.
                    Reminders.schedule(context) // زمان‌بندی نوبت بعدی
                }
                // Alarms are cleared on reboot. Here they are only rescheduled, and nothing is
                // shown.
                Intent.ACTION_BOOT_COMPLETED -> Reminders.schedule(context)
            }
        }
    }
}
