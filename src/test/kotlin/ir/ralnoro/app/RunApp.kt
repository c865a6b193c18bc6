package ir.ralnoro.app

import android.app.AlarmManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app in its host, Robolectric, as the launcher does, with the stand-ins serving the
 * fixed hosts, and prints what the app did. Not a test (the suite skips it): run it as the README says.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        StubServer.install(); MyketStub.install(app); GoogleSignInStub.install(app); SmsServiceStub.install()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(act.webView)
        val end = System.currentTimeMillis() + 6_000  // the update check starts after 4 s
        while (System.currentTimeMillis() < end) { idleMain(); Thread.sleep(50) }
        println("loaded: ${web.lastLoadedUrl}")
        println("bridge RalnoroNative: ${web.getJavascriptInterface("RalnoroNative")?.javaClass?.name}")
        println("JavaScript handed to the page: ${web.lastEvaluatedJavascript ?: "none"}")
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.forEach {
            println("alarm at ${java.util.Date(it.triggerAtTime)}: ${shadowOf(it.operation).savedIntent.action}")
        }
        println("dialogs shown: ${ShadowDialog.getShownDialogs().size}")
    }
}
