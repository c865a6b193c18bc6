/*
 * Tests the daily reminder with real alarm timing logic. After a boot broadcast an alarm is armed
 * at least a day ahead. Firing it when the app was never opened shows the reminder and re-arms the
 * alarm. Firing it right after an open shows nothing.
 */
package ir.ralnoro.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val am = app.getSystemService(AlarmManager::class.java)!!
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** Takes the armed alarm off the alarm manager and fires it, as it falls due. */
    private fun fireAlarm() = shadowOf(am).nextScheduledAlarm!!.operation!!.send().also { idleMain() }

    /** Asserts an alarm is armed at least a day after [from]. */
    private fun assertArmedADayAfter(from: Long) =
        assertTrue(shadowOf(am).peekNextScheduledAlarm()!!.triggerAtTime >= from + 24 * 3600_000L)

    @Test fun aDayAwayBootRearmsThenTheAlarmRemindsAndRearms() {
        val from = System.currentTimeMillis()
        // The boot broadcast alone must arm the alarm, without any activity being started.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); idleMain()
        assertArmedADayAfter(from)
        assertEquals(0, shown.size)
        fireAlarm() // the app was never opened
        assertEquals("دلمان برایت تنگ شده؛ سری به رال‌نورو بزن 👋", shown.single().extras.getString(Notification.EXTRA_TEXT))
        assertArmedADayAfter(from)
    }

    @Test fun noReminderAfterAnOpen() {
        // Starting the app records an open, so an alarm fired within the day finds too little time
        // has passed.
        startApp()
        fireAlarm()
        assertEquals(0, shown.size)
    }
}
