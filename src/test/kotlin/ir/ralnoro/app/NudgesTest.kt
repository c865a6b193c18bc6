/*
 * Tests nudge polling against StubServer. Setting the auth token arms a poll alarm about 90
 * minutes out, and firing it runs NudgeReceiver's poll on a background thread, which shows a nudge
 * and re-arms the alarm. Tapping that notification kicks the page, and the tap can be consumed
 * only once. A second nudge that arrives too soon is fetched but not shown. An unknown token is
 * cleared and polling stops.
 */
package ir.ralnoro.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation

@RunWith(RobolectricTestRunner::class)
class NudgesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifs = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Picks the alarm whose PendingIntent targets NudgeReceiver, ignoring any other alarm such as
     * the reminder.
     */
    private fun pollAlarm() = alarms.scheduledAlarms.firstOrNull {
        shadowOf(it.operation).savedIntent.component?.className == NudgeReceiver::class.java.name
    }

    /** Fires the armed poll as AlarmManager does and waits until the receiver's work has [ended]. */
    private fun firePoll(ended: () -> Boolean) { alarms.fireAlarm(pollAlarm()!!); waitFor(cond = ended) }

    private fun shownText() = notifs.allNotifications.single().extras.getString(Notification.EXTRA_TEXT)

    @Before fun setUp() {
        StubServer.install()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test fun pollShowsNudgeTapIsReadOnceAndSecondNudgeWaitsSixHours() {
        StubServer.nudges["tok-1"] = mutableListOf("Hi" to "Come back", "Again" to "Too soon")
        val act = startApp()
        val bridge = act.bridge()
        bridge.setNudgeAuth("tok-1")
        // 90 minutes is 5,400,000 ms, checked with one second of tolerance.
        assertEquals(90 * 60_000.0, (pollAlarm()!!.triggerAtTime - System.currentTimeMillis()).toDouble(), 1_000.0)
        // The alarm is removed when it fires, so seeing it again means this poll has finished.
        firePoll { pollAlarm() != null } // each poll re-arms the alarm last
        assertEquals("Come back", shownText())

        val tap = shadowOf(notifs.allNotifications.single().contentIntent).savedIntent
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(act, tap)
        assertEquals("window.amNudgeKick&&window.amNudgeKick()", act.lastJs())
        assertTrue(bridge.consumeNudgeTap())
        assertFalse(bridge.consumeNudgeTap())

        // The second poll drains the server queue, but the notification still shows the first text
        // because the gap has not elapsed.
        firePoll { pollAlarm() != null }
        assertTrue(StubServer.nudges["tok-1"]!!.isEmpty())
        assertEquals("Come back", shownText())
    }

    @Test fun notAuthenticatedDropsTokenAndStopsPolling() {
        startApp().bridge().setNudgeAuth("tok-unknown")
        // The poll is done once the "ralnoro_nudge" preferences no longer hold a "token" key.
        firePoll { !app.getSharedPreferences("ralnoro_nudge", 0).contains("token") }
        assertNull(pollAlarm())
    }
}
