/*
 * Runs MainActivity under Robolectric and drives it through its WebView's shadow clients. The
 * tests cover startup, deep-link handoff to the login page, routing of in-app and external links,
 * back navigation, the offline page, microphone permission bridging and the file chooser. Requests
 * and permission asks are hand-built fakes, so each test controls exactly what the activity sees.
 * Results are read from the shadows' recorded loads, started intents and the last script the
 * activity evaluated.
 */
package ir.ralnoro.app

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A minimal main-frame GET with a user gesture; only the URL varies between tests.
     */
    private fun req(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url); override fun isForMainFrame() = true; override fun isRedirect() = false
        override fun hasGesture() = true; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
    }
    /**
     * Records the activity's answer as "grant:[resources]" or "deny". null means the request has
     * not been answered yet.
     */
    private class Perm(val from: String) : PermissionRequest() {
        var answer: String? = null
        override fun getOrigin() = Uri.parse(from); override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
        override fun grant(r: Array<String>) { answer = "grant:" + r.toList() }; override fun deny() { answer = "deny" }
    }
    private val authLink = "ralnoro://auth?code=x"

    @Test fun startLoadsChatWithBridge() {
        val w = shadowOf(startApp().webView)
        assertEquals(MainActivity.START_URL, w.lastLoadedUrl)
        assertTrue(w.getJavascriptInterface("RalnoroNative") is PhoneBridge)
    }

    /**
     * The link is handed to the page only after the login page finishes loading. A later link
     * arriving by newIntent is handed over without another onPageFinished.
     */
    @Test fun signInLinkReachesLoginPage() {
        val app = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(authLink))).setup()
        val act = app.get()
        assertEquals(MainActivity.LOGIN_URL, shadowOf(act.webView).lastLoadedUrl)
        shadowOf(act.webView).webViewClient.onPageFinished(act.webView, MainActivity.LOGIN_URL)
        // Checks that the last script calls handleAuthDeepLink with the JSON-quoted link as its
        // first argument.
        fun handed(link: String) = act.lastJs()!!.contains("handleAuthDeepLink(" + JSONObject.quote(link))
        assertTrue(handed(authLink))
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("ralnoro://auth?code=y")))  // already on the login page
        assertTrue(handed("ralnoro://auth?code=y"))
    }

    /**
     * A chat.webchat.example URL stays in the WebView (returns false), while another host goes out
     * as ACTION_VIEW. With history present, Back calls goBack once and leaves the activity
     * running.
     */
    @Test fun linksStayOrOpenOutside() {
        val act = startApp(); val client = shadowOf(act.webView).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(act.webView, req("https://chat.webchat.example/room")))
        assertTrue(client.shouldOverrideUrlLoading(act.webView, req("https://other.example/page")))
        val out = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action); assertEquals("https://other.example/page", out.dataString)
        shadowOf(act.webView).setCanGoBack(true)
        act.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(act.webView).goBackInvocations); assertFalse(act.isFinishing)
    }

    @Test fun loadErrorShowsOfflinePage() {
        val act = startApp()
        // A host-lookup error on the main frame is replaced by local HTML whose button reloads
        // START_URL.
        shadowOf(act.webView).webViewClient.onReceivedError(act.webView, req(MainActivity.START_URL), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP; override fun getDescription() = "offline"
        })
        val page = shadowOf(act.webView).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("<button") && page.contains("location.href='${MainActivity.START_URL}'"))
    }

    /**
     * A trusted origin triggers a RECORD_AUDIO system request, and the WebView request stays
     * unanswered until the result comes back. An untrusted origin is denied at once, with no
     * system request.
     */
    @Test fun microphoneAsksUserForTrustedPageOnly() {
        // One activity per request: Activity takes one permission request at a time until the system answers.
        fun ask(from: String, result: Int? = null): String? {
            val act = startApp(); val p = Perm(from)
            shadowOf(act.webView).webChromeClient.onPermissionRequest(p)
            // No system request means the activity has already answered, as it does for an
            // untrusted origin.
            val asked = shadowOf(act).lastRequestedPermission ?: return p.answer
            assertEquals(listOf(RECORD_AUDIO), asked.requestedPermissions.toList()); assertNull(p.answer)
            // The grant is also recorded in the shadow application, so a permission check made
            // after the result sees it.
            if (result == PERMISSION_GRANTED) shadowOf(act.application).grantPermissions(RECORD_AUDIO)
            act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result!!))
            return p.answer
        }
        assertEquals("deny", ask("https://chat.webchat.example", PERMISSION_DENIED))
        assertEquals("grant:[$RESOURCE_AUDIO_CAPTURE]", ask("https://chat.webchat.example", PERMISSION_GRANTED))
        assertEquals("deny", ask("https://evil.example"))
    }

    /**
     * In multiple-selection mode the started intent must set EXTRA_ALLOW_MULTIPLE. Two ClipData
     * items come back as both URIs in order, and a cancel gives the callback null.
     */
    @Test fun fileChooserHandsPickedFilesToPage() {
        val act = startApp(); val chrome = shadowOf(act.webView).webChromeClient
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE; override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false; override fun getTitle() = null; override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        fun pick(code: Int, data: Intent?): Array<Uri>? {
            // Starts as an empty array so a callback that never ran is told apart from one that
            // received null.
            var got: Array<Uri>? = arrayOf()
            assertTrue(chrome.onShowFileChooser(act.webView, ValueCallback { got = it }, params))
            val started = shadowOf(act).nextStartedActivityForResult.intent
            assertTrue(started.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
            shadowOf(act).receiveResult(started, code, data); return got
        }
        val a = Uri.parse("content://files/a"); val b = Uri.parse("content://files/b")
        // Both URIs are carried as ClipData items, with no data URI on the intent.
        val two = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        assertArrayEquals(arrayOf(a, b), pick(Activity.RESULT_OK, two))
        assertNull(pick(Activity.RESULT_CANCELED, null))
    }
}
