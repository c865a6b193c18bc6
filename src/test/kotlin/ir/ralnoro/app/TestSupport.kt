package ir.ralnoro.app

import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as the launcher does (or with [intent]). */
fun startApp(intent: Intent? = null): MainActivity =
    (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent))
        .setup().get()

/** The bridge that MainActivity registered as RalnoroNative, on a trusted page (or on [host]). */
fun MainActivity.bridge(host: String = "chat.webchat.example"): PhoneBridge {
    currentHost = host
    return shadowOf(webView).getJavascriptInterface("RalnoroNative") as PhoneBridge
}

/** Runs what waits on the main thread. */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** The last JavaScript the app handed the page. */
fun MainActivity.lastJs(): String? = shadowOf(webView).lastEvaluatedJavascript

/** Idles the main thread until [cond] holds, for work that other threads post; fails after [ms]. */
fun waitFor(ms: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        idleMain()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
