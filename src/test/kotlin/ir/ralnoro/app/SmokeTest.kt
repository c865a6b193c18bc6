package ir.ralnoro.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun starts() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(MainActivity.START_URL, shadowOf(act.webView).lastLoadedUrl)
        println("JSI: " + shadowOf(act.webView).getJavascriptInterface("RalnoroNative"))
    }
}
