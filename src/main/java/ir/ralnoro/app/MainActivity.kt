/*
 * Hosts one full-screen WebView that loads the chat site and connects it to native features:
 * Google sign-in through Credential Manager, microphone permission for in-page audio capture, file
 * choosing, downloads and file saving, purchase results and auth deep links. Native code reaches
 * the page only by evaluating scripts that call optional window functions, each guarded with && so
 * a page that lacks the function ignores the call. An auth deep link that arrives before the login
 * page can take it is parked in pendingAuth and retried after every finished login page until the
 * page reports it handled it. The permission request and the file chooser callback each occupy a
 * single slot, which the matching launcher result clears.
 */
package ir.ralnoro.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate, so any method that touches it must not run before onCreate.
     */
    lateinit var webView: WebView
    /**
     * At most one chooser callback is outstanding; fileLauncher's result takes it and clears the
     * slot.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null
    /**
     * Cleared only when deliverAuth's script reports that the page handled the link.
     */
    private var pendingAuth: String? = null
    /**
     * Host of the last https main-frame page, and empty for other schemes or the offline page;
     * volatile so a read on another thread sees the latest write.
     */
    @Volatile var currentHost: String = ""

    companion object {
        const val START_URL = "https://chat.webchat.example/index.html"
        const val LOGIN_URL = "https://chat.webchat.example/login.html"
    }

    // === Native Google Sign-In ===
    private var googleDone: AtomicBoolean = AtomicBoolean(true)
    /**
     * Gives each sign-in attempt exactly one result: compareAndSet lets only the first caller turn
     * googleDone from false to true, so later callbacks or exceptions for that attempt are
     * dropped. Both arguments are JSON-quoted into valid JS string literals, and posting keeps
     * evaluateJavascript on the view's thread whichever thread calls this.
     */
    private fun jsGoogle(status: String, token: String) {
        // googleDone starts true, so a call made before any startNativeGoogle is ignored.
        if (!googleDone.compareAndSet(false, true)) return
        val js = "window.handleNativeGoogle&&window.handleNativeGoogle(" + JSONObject.quote(status) + "," + JSONObject.quote(token) + ")"
        webView.post { webView.evaluateJavascript(js, null) }
    }
    /**
     * Arms a fresh one-shot flag, then asks Credential Manager for a Sign in with Google
     * credential; each path ends in jsGoogle with ok, cancel or fallback.
     */
    fun startNativeGoogle(clientId: String) {
        googleDone = AtomicBoolean(false)
        // After 9000 ms without a result the page gets a 'slow' notice. This does not set
        // googleDone, so the real result can still arrive afterwards.
        webView.postDelayed({
            if (!googleDone.get()) webView.evaluateJavascript("window.handleNativeGoogle&&window.handleNativeGoogle('slow','')", null)
        }, 9000)
        try {
            val cm = CredentialManager.create(this)
            val opt = GetSignInWithGoogleOption.Builder(clientId).build()
            val req = GetCredentialRequest.Builder().addCredentialOption(opt).build()

            cm.getCredentialAsync(this, req, null, ContextCompat.getMainExecutor(this), object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    val cred = result.credential
                    // Only a custom credential of the Google ID token type yields a token; any
                    // other credential falls back.
                    if (cred is CustomCredential && cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                        try {
                            // createFrom throws on malformed credential data, which the catch maps
                            // to fallback.
                            val idToken = GoogleIdTokenCredential.createFrom(cred.data).idToken
                            jsGoogle("ok", idToken)
                        } catch (e: Throwable) { jsGoogle("fallback", "") }
                    } else jsGoogle("fallback", "")
                }
                override fun onError(e: GetCredentialException) {
                    // A user cancellation is reported separately; every other error maps to
                    // fallback.
                    if (e is GetCredentialCancellationException) jsGoogle("cancel", "") else jsGoogle("fallback", "")
                }
            })
        } catch (e: Throwable) { jsGoogle("fallback", "") }
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setting both to false gives light system-bar icons, which suit the dark view background.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false; isAppearanceLightNavigationBars = false
        }

        webView = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Paints the view before the first page renders.
            setBackgroundColor(Color.parseColor("#030A15"))
        }
        setContentView(webView)

        webView.settings.apply {
            javaScriptEnabled = true
            // «حالت اپ»: زوم ثابت
            textZoom = 100
            useWideViewPort = true
            loadWithOverviewMode = false
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            javaScriptCanOpenWindowsAutomatically = false
            // Links that ask for a new window navigate this same view instead, so they also pass
            // through shouldOverrideUrlLoading.
            setSupportMultipleWindows(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            // The added user-agent token lets the page and server detect that they run inside the
            // app.
            userAgentString = "$userAgentString RalnoroApp/2.0"
            safeBrowsingEnabled = false
            loadsImagesAutomatically = true
            blockNetworkImage = false
            databaseEnabled = true
        }
        // شتاب‌دهی سخت‌افزاری
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // handleDownload later forwards these cookies to DownloadManager.
        android.webkit.CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        // The blob download script calls this bridge by the name RalnoroNative, and onDestroy
        // removes it under the same name.
        webView.addJavascriptInterface(PhoneBridge(this), "RalnoroNative")
        webView.webViewClient = SuvWebViewClient()
        webView.webChromeClient = SuvChromeClient()
        webView.setDownloadListener { url, ua, cd, mime, _ -> handleDownload(url, cd, mime) }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back steps through WebView history first and finishes the activity only when there
            // is none.
            override fun handleOnBackPressed() { if (webView.canGoBack()) webView.goBack() else finish() }
        })

        // deep link داخلی: ralnoro://auth?...
        val auth = authUrlFrom(intent)
        // On a cold start from an auth link, the login page is loaded and onPageFinished delivers
        // the parked URL once that page is up.
        if (auth != null) { pendingAuth = auth; webView.loadUrl(LOGIN_URL) }
        else webView.loadUrl(START_URL)

        Nudges.noteTap(this, intent)
        Reminders.onAppOpen(this)
        UpdateChecker.check(this)
    }

    /**
     * Built on first access rather than when the activity is created.
     */
    val billing: MyketBilling? by lazy<MyketBilling?> { MyketBilling(this) }

    /**
     * Registered in a property initializer because registerForActivityResult must run before the
     * activity is STARTED.
     */
    private val iabLauncher: ActivityResultLauncher<IntentSenderRequest> = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result -> billing?.onPurchaseResult(result.resultCode, result.data) }

    /**
     * Wraps the sender with an empty fill-in intent and no flag changes; the result goes to
     * billing through iabLauncher.
     */
    fun launchIab(sender: IntentSender) {
        val req = IntentSenderRequest.Builder(sender).apply { setFillInIntent(Intent()); setFlags(0, 0) }.build()
        iabLauncher.launch(req)
    }

    // مسیر سازگاری قدیمی IAB
    @Suppress("DEPRECATION")
    fun launchIabLegacy(sender: IntentSender) {
        // The result of this path arrives in onActivityResult under REQ_IAB.
        startIntentSenderForResult(sender, MyketBilling.REQ_IAB, Intent(), 0, 0, 0)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Purchase results are consumed here and not passed to super.
        if (requestCode == MyketBilling.REQ_IAB) { billing?.onPurchaseResult(resultCode, data); return }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // ===== صف درخواست مجوز واحد (بدون جنگ callback) =====
    private var permCb: ((Map<String, Boolean>) -> Unit)? = null
    /**
     * The slot is cleared before the callback runs, so the callback can call askPermissions again
     * without being treated as busy.
     */
    private val permLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        val cb = permCb; permCb = null; cb?.invoke(res)
    }
    /**
     * Requests only permissions not yet granted. If all are granted, cb runs at once with every
     * key true and no dialog, for example {RECORD_AUDIO=true}. Otherwise the launcher's map holds
     * only the missing permissions, not the ones already granted.
     */
    fun askPermissions(perms: List<String>, cb: (Map<String, Boolean>) -> Unit) {
        val need = perms.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (need.isEmpty()) { cb(perms.associateWith { true }); return }
        if (permCb != null) { cb(need.associateWith { false }); return }  // کسی منتظر نباشد تا گیر نکند
        permCb = cb
        permLauncher.launch(need.toTypedArray())
    }

    /**
     * Null until the first onResume, so the first resume never reloads; only a false-to-true
     * change reloads.
     */
    private var lastMicGranted: Boolean? = null
    override fun onResume() {
        super.onResume()
        Reminders.markOpened(this)
        val g = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        val was = lastMicGranted; lastMicGranted = g
        // اگر مجوز میکروفن بعد از رفتن به تنظیمات تازه داده شد، صفحه را بارگذاری مجدد کن تا WebRTC گوش کند
        if (was == false && g) { try { if (!webView.url.isNullOrEmpty()) webView.reload() } catch (_: Throwable) {} }
    }

    /**
     * setIntent makes later getIntent calls see this newest intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        Nudges.noteTap(this, intent)
        try { webView.evaluateJavascript("window.amNudgeKick&&window.amNudgeKick()", null) } catch (_: Throwable) {}
        val auth = authUrlFrom(intent) ?: return
        // The check is a substring match on the current URL: a page whose URL contains "login"
        // gets the link at once, and any other page is swapped for the login page with the link
        // parked.
        if (webView.url.orEmpty().contains("login")) deliverAuth(auth) else { pendingAuth = auth; webView.loadUrl(LOGIN_URL) }
    }

    override fun onDestroy() {
        // All three steps share one try, so a throw in release skips removing the bridge and
        // destroying the view.
        try { billing?.release(); webView.removeJavascriptInterface("RalnoroNative"); webView.destroy() } catch (_: Throwable) {}
        super.onDestroy()
    }

    private inner class SuvWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val u = request.url; val scheme = u.scheme ?: return false; val host = u.host ?: ""
            when (scheme) {
                "http", "https" -> {
                    if (isTrustedHost(host) || host.endsWith(".workers.dev") || isGithubHost(host)) return false
                    openExternal(u); return true
                }
                "ralnoro" -> { if (host == "auth") deliverAuth(u.toString()); return true }
                "intent" -> {
                    try {
                        val it = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME)
                        // Clearing component and selector and adding BROWSABLE makes the target
                        // resolve through intent filters that accept browsable links, not through
                        // an explicit class named in the URI.
                        it.addCategory(Intent.CATEGORY_BROWSABLE); it.component = null; it.selector = null
                        startActivity(it)
                    } catch (_: Throwable) {}
                    return true
                }
                else -> { try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Throwable) {}; return true }
            }
        }
        /**
         * Returning true tells WebView the crash is handled, so the app process survives. The dead
         * view is detached and destroyed, and recreate rebuilds a fresh WebView in onCreate.
         */
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            try { (view.parent as? ViewGroup)?.removeView(view); view.destroy() } catch (_: Throwable) {}
            recreate(); return true
        }
        override fun onPageStarted(view: WebView, url: String?, favicon: android.graphics.Bitmap?) { currentHost = hostOf(url) }
        override fun onPageFinished(view: WebView, url: String?) {
            currentHost = hostOf(url)
            // Runs on every finished page, which retries a parked link until deliverAuth clears
            // it.
            pendingAuth?.let { if (url.orEmpty().contains("login")) deliverAuth(it) }
        }
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Subresource failures are ignored; only a failed main frame is replaced by the inline
            // offline page, whose button reloads START_URL.
            if (!request.isForMainFrame) return
            currentHost = ""
            view.loadDataWithBaseURL(null,
                "<html dir='rtl'><head><meta name='viewport' content='width=device-width,initial-scale=1'></head>" +
                "<body style='background:#030A15;color:#fff;font-family:sans-serif;display:flex;flex-direction:column;align-items:center;justify-content:center;height:100vh;margin:0;text-align:center'>" +
                "<div style='font-size:46px'>📡</div><p>اتصال به اینترنت برقرار نشد</p>" +
                "<button style='background:#6d5cff;color:#fff;border:0;border-radius:14px;padding:12px 28px;font-size:16px' onclick=\"location.href='$START_URL'\">تلاش دوباره</button></body></html>",
                "text/html", "utf-8", null)
        }
        /**
         * Any parse failure, a null URL or a non-https scheme yields an empty host.
         */
        private fun hostOf(url: String?): String = try { val u = Uri.parse(url ?: ""); if (u.scheme == "https") u.host ?: "" else "" } catch (_: Throwable) { "" }
    }

    private inner class SuvChromeClient : WebChromeClient() {
        /**
         * Runs on the UI thread because askPermissions launches an activity-result request. Only
         * audio capture is ever granted, and only to the site's own hosts. For example, audio plus
         * video from such a host grants just audio after the OS permission is given. A request
         * without audio, or from any other host, is denied outright.
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            runOnUiThread {
                val host = request.origin?.host ?: ""; val res = request.resources
                val audio = res.filter { it == PermissionRequest.RESOURCE_AUDIO_CAPTURE }
                if (!isTrustedHost(host) || audio.isEmpty()) { request.deny(); return@runOnUiThread }
                askPermissions(listOf(Manifest.permission.RECORD_AUDIO)) { g ->
                    if (g[Manifest.permission.RECORD_AUDIO] == true) request.grant(audio.toTypedArray()) else request.deny()
                }
            }
        }
        override fun onShowFileChooser(wv: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams): Boolean {
            // An earlier unanswered callback is completed with null before the new one is stored.
            fileCb?.onReceiveValue(null); fileCb = cb
            return try {
                val i = p.createIntent()
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, p.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
                fileLauncher.launch(i); true
            } catch (_: Throwable) { fileCb = null; false }
        }
    }

    /**
     * A cancelled pick yields null. URIs from clipData (multi-select) and data (single pick) go
     * into a linked set, which keeps their order and drops repeats; if the picker returns the same
     * URI in both, it is passed once.
     */
    private val fileLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val cb = fileCb; fileCb = null
        if (res.resultCode != Activity.RESULT_OK) { cb?.onReceiveValue(null); return@registerForActivityResult }
        val set = linkedSetOf<Uri>()
        res.data?.clipData?.let { for (i in 0 until it.itemCount) it.getItemAt(i)?.uri?.let(set::add) }
        res.data?.data?.let(set::add)
        cb?.onReceiveValue(if (set.isEmpty()) null else set.toTypedArray())
    }

    /**
     * Matches the exact domain or any subdomain by suffix after a dot; an empty host is never
     * trusted.
     */
    fun isTrustedHost(host: String): Boolean = host == "webchat.example" || host.endsWith(".webchat.example")
    fun isGithubHost(host: String): Boolean = host == "github.com" || host.endsWith(".github.com") ||
            host == "githubassets.com" || host.endsWith(".githubassets.com")

    /**
     * Opens http/https in a Custom Tab and other schemes with ACTION_VIEW. On failure it retries a
     * plain ACTION_VIEW and shows a toast if that also fails.
     */
    fun openExternal(uri: Uri) {
        try {
            if (uri.scheme == "http" || uri.scheme == "https") CustomTabsIntent.Builder().build().launchUrl(this, uri)
            else startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Throwable) { try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Throwable) { Toast.makeText(this, "بازکردن لینک ممکن نشد", Toast.LENGTH_SHORT).show() } }
    }

    /**
     * The JSON text reaches the page as a quoted string, so the page receives text and must parse
     * it; posting lets callers use any thread.
     */
    fun emitAgent(json: String) {
        val js = "window.amAgentEvent&&window.amAgentEvent(" + JSONObject.quote(json) + ")"
        webView.post { webView.evaluateJavascript(js, null) }
    }
    fun sendToWeb(id: String, json: String) {
        val js = "window.__suvNative&&window.__suvNative(" + JSONObject.quote(id) + "," + JSONObject.quote(json) + ")"
        webView.post { webView.evaluateJavascript(js, null) }
    }

    /**
     * Characters invalid in file names become underscores, so "a/b:c.png" becomes "a_b_c.png", and
     * a blank name gets a default. Below Android Q the file goes into app-specific external
     * storage, or filesDir if that is unavailable; from Q on it is inserted through MediaStore
     * into Pictures/Ralnoro for images or Downloads otherwise.
     */
    fun saveBytes(name: String, mime: String, bytes: ByteArray) {
        val img = mime.startsWith("image/")
        try {
            val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "ralnoro-file" }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val dir = getExternalFilesDir(if (img) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_DOWNLOADS) ?: filesDir
                java.io.File(dir, safe).writeBytes(bytes)
            } else {
                val v = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, safe)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime.ifBlank { "application/octet-stream" })
                    put(MediaStore.MediaColumns.RELATIVE_PATH, if (img) Environment.DIRECTORY_PICTURES + "/Ralnoro" else Environment.DIRECTORY_DOWNLOADS)
                }
                val coll = if (img) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Downloads.EXTERNAL_CONTENT_URI
                // A failed insert throws so the outer catch shows the failure toast.
                val item = contentResolver.insert(coll, v) ?: throw IllegalStateException("insert failed")
                contentResolver.openOutputStream(item)?.use { it.write(bytes) }
            }
        } catch (_: Throwable) { Toast.makeText(this, "ذخیره‌ی فایل انجام نشد", Toast.LENGTH_SHORT).show(); return }
        try {
            Toast.makeText(this, if (img) "تصویر در گالری ذخیره شد ✅" else "فایل ذخیره شد ✅", Toast.LENGTH_SHORT).show()
        } catch (_: Throwable) { Toast.makeText(this, "ذخیره‌ی فایل انجام نشد", Toast.LENGTH_SHORT).show() }
    }

    /**
     * Handles three kinds of download. A data: URL is decoded inline: "data:text/plain,a%20b"
     * gives meta "text/plain", data "a%20b", and after Uri.decode the UTF-8 bytes of "a b". A URL
     * with no comma is dropped. The name is guessed from the full URL and the Content-Disposition
     * header.
     */
    private fun handleDownload(url: String, contentDisposition: String?, mime: String?) {
        val m = mime ?: ""
        val name = URLUtil.guessFileName(url, contentDisposition, m)
        if (url.startsWith("data:")) {
            val comma = url.indexOf(',')
            if (comma < 0) return
            val meta = url.substring(5, comma); val data = url.substring(comma + 1)
            val mt = meta.substringBefore(';').ifBlank { m }
            val bytes = if (meta.contains(";base64")) Base64.decode(data, Base64.DEFAULT) else Uri.decode(data).toByteArray(Charsets.UTF_8)
            saveBytes(name, mt, bytes)
        } else if (url.startsWith("blob:")) {
            // A blob: URL is readable only inside the page, so the script fetches it with XHR,
            // reads it as a data URL and passes the base64 part after the comma, with the name and
            // MIME type worked out here, to the bridge's saveFile.
            val js = "(function(){var x=new XMLHttpRequest();x.open('GET'," + JSONObject.quote(url) + ",true);x.responseType='blob';" +
                    "x.onload=function(){var r=new FileReader();r.onloadend=function(){try{RalnoroNative.saveFile(" +
                    JSONObject.quote(name) + "," + JSONObject.quote(m) + ",String(r.result).split(',')[1]||'')}catch(e){}};r.readAsDataURL(x.response)};x.send()})()"
            webView.evaluateJavascript(js, null)
        } else {
            try {
                // Any other URL goes to DownloadManager, saved in the app's external Downloads
                // directory. The request carries the WebView's cookies for that URL, and any
                // failure falls back to opening the URL externally.
                val req = DownloadManager.Request(Uri.parse(url)).setTitle(name).setMimeType(m)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name)
                android.webkit.CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotEmpty() }?.let { req.addRequestHeader("Cookie", it) }
                (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
                Toast.makeText(this, "دانلود شروع شد", Toast.LENGTH_SHORT).show()
            } catch (_: Throwable) { openExternal(Uri.parse(url)) }
        }
    }

    private fun authUrlFrom(i: Intent?): String? {
        val d = i?.data ?: return null
        return if (d.scheme == "ralnoro" && d.host == "auth") d.toString() else null
    }
    /**
     * The script returns 1 only if the page's handler exists and does not throw;
     * evaluateJavascript reports that number as the string "1". Any other result leaves
     * pendingAuth set for a later retry.
     */
    private fun deliverAuth(url: String) {
        val js = "(function(){try{if(window.handleAuthDeepLink){window.handleAuthDeepLink(" + JSONObject.quote(url) + ");return 1}}catch(e){}return 0})()"
        webView.evaluateJavascript(js) { r -> if (r == "1") pendingAuth = null }
    }
}
