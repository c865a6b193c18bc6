/*
 * Exposes native phone actions to the web page as the JavaScript interface "RalnoroNative", and
 * refuses each call unless the activity's current host is trusted. Calls arrive on the WebView's
 * bridge thread, so anything touching the Activity is posted with runOnUiThread, and SMS sending
 * runs on its own thread because it blocks. Device-lock checks share one pending callback, so only
 * one confirm-credential screen can be open at a time. Results go back to the page either through
 * callback objects or as JavaScript evaluated on the WebView. Saved passwords from AccountVault
 * are handed out only after a lock check has run.
 */
package ir.ralnoro.app

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.telephony.SmsManager
import android.util.Base64
import android.webkit.JavascriptInterface
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * پلِ «RalnoroNative»: کارهای بومی که صفحه می‌خواهد. روی نخِ JavaBridge اجرا می‌شود،
 * پس فقط صفحه‌ی میزبانِ مطمئن (currentHost) جواب می‌گیرد و کارِ Activity به نخِ اصلی می‌رود.
 */
class PhoneBridge(val act: MainActivity) {
    /**
     * Application context, used for preferences, permission checks, receiver registration and
     * PendingIntents, so none of these work through the activity itself.
     */
    val ctx: Context = act.applicationContext

    companion object {
        const val ACTION_SMS_SENT = "ir.ralnoro.app.SMS_SENT"
        /**
         * Seconds sendSms waits at each of its two blocking points: the permission answer, and the
         * sent reports for all parts.
         */
        private const val WAIT_S = 60L
        val RUNTIME_PERMS = listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.SEND_SMS)

        /**
         * Every argument is JSON-quoted, so quotes or newlines in a password can't break the
         * script, and the existence guard makes a page without handleNativeLogin a no-op. For
         * example, rid "r1", status "ok" and password "pw-1" give
         * window.handleNativeLogin&&window.handleNativeLogin("r1","ok","pw-1"). The call is posted
         * to the WebView because evaluateJavascript must run on its thread.
         */
        fun loginWithAccountReply(rid: String, bridge: PhoneBridge, status: String, password: String) {
            val js = "window.handleNativeLogin&&window.handleNativeLogin(" + JSONObject.quote(rid) + "," +
                JSONObject.quote(status) + "," + JSONObject.quote(password) + ")"
            bridge.act.webView.post { bridge.act.webView.evaluateJavascript(js, null) }
        }
    }

    /**
     * Trust is decided from the activity's currentHost at the moment of the call, since the bridge
     * has no other view of which page is calling.
     */
    private fun trusted(): Boolean = act.isTrustedHost(act.currentHost)
    private fun granted(p: String) = ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

    /**
     * Maps each permission name in RUNTIME_PERMS to whether it is granted right now.
     */
    fun allPermsJson(): JSONObject = JSONObject().also { o -> for (p in RUNTIME_PERMS) o.put(p, granted(p)) }

    // ===== قفلِ دستگاه (رمز/الگو/اثر انگشت) =====
    private var lockCb: ((String) -> Unit)? = null
    /**
     * Created during construction because an activity-result launcher must be registered before
     * the activity is started, so the bridge has to be built early in MainActivity's lifecycle.
     * lockCb is cleared before the callback runs, which lets that callback start another check.
     */
    private val lockLauncher = act.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val cb = lockCb; lockCb = null
        cb?.invoke(if (r.resultCode == Activity.RESULT_OK) "ok" else "cancel")
    }

    /**
     * Reports "nolock" when the device has no secure lock, "busy" while another check is waiting,
     * "ok" or "cancel" from the system screen, and "error" if the launch throws. Because all of
     * this runs on the UI thread, lockCb is only read and written there.
     */
    private fun lockCheck(cb: (String) -> Unit) = act.runOnUiThread {
        val km = act.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        @Suppress("DEPRECATION")
        val i = if (km.isDeviceSecure) km.createConfirmDeviceCredentialIntent(null, null) else null
        // createConfirmDeviceCredentialIntent can itself return null, and that case is also
        // reported as "nolock".
        if (i == null) { cb("nolock"); return@runOnUiThread }
        if (lockCb != null) { cb("busy"); return@runOnUiThread }
        lockCb = cb
        // Clearing lockCb after a failed launch keeps later checks from being refused as "busy".
        try { lockLauncher.launch(i) } catch (_: Throwable) { lockCb = null; cb("error") }
    }

    @JavascriptInterface
    fun saveFile(name: String, mime: String, base64: String) {
        if (!trusted()) return
        // Invalid base64 is dropped silently. Decoding happens on the bridge thread, and only the
        // write moves to the main thread.
        val bytes = try { Base64.decode(base64, Base64.DEFAULT) } catch (_: Throwable) { return }
        act.runOnUiThread { act.saveBytes(name, mime, bytes) }
    }

    @JavascriptInterface
    fun googleSignIn(clientId: String) { if (trusted()) act.runOnUiThread { act.startNativeGoogle(clientId) } }

    /**
     * The test expects AuthenticateCallback to answer the page as handleNativeAuth(rid, status).
     */
    @JavascriptInterface
    fun authenticate(rid: String) { if (trusted()) lockCheck(AuthenticateCallback(rid, this)) }

    @JavascriptInterface
    fun saveAccount(email: String, password: String): Boolean {
        if (!trusted()) return false
        AccountVault.save(ctx, email, password); return true
    }

    @JavascriptInterface
    fun loginWithAccount(email: String, rid: String) { if (trusted()) lockCheck(LoginWithAccountCallback(this, email, rid)) }

    @JavascriptInterface
    fun requestPermissions(id: String, namesJson: String) {
        if (!trusted()) return
        // namesJson must be a JSON array of strings. Anything else is dropped without an answer to
        // the page.
        val names = try { JSONArray(namesJson).let { a -> (0 until a.length()).map { a.getString(it) } } } catch (_: Throwable) { return }
        act.runOnUiThread { act.askPermissions(names, RequestPermissionsCallback(this, id)) }
    }

    // ===== عاملِ گوشی: پیامکِ مستقیم =====
    @JavascriptInterface
    fun sendSms(number: String, text: String) {
        if (!trusted()) return
        // Runs on a new thread because it can block for up to twice WAIT_S. The bridge call
        // returns at once, and the outcome reaches the page later as one agent event.
        Thread {
            val ev = JSONObject().put("type", "sms").put("to", number)
            val perm = Manifest.permission.SEND_SMS
            // Asks once if the permission is missing. The latch is released through
            // EnsureCallback, and a timeout simply falls through to the re-check below.
            if (!granted(perm)) {
                val ensured = CountDownLatch(1)
                act.runOnUiThread { act.askPermissions(listOf(perm), EnsureCallback(ensured)) }
                ensured.await(WAIT_S, TimeUnit.SECONDS)
            }
            if (!granted(perm)) { act.emitAgent(ev.put("status", "no_permission").toString()); return@Thread }
            // err and latch are shared with the receiver, and the status below is read from them.
            val err = AtomicInteger(0)
            var rcv: SmsDirectReceiver? = null
            try {
                @Suppress("DEPRECATION") val sms = SmsManager.getDefault()
                // divideMessage splits long text, and the latch needs one count per part. In the
                // test, a 200-character text comes back as two parts, answered with two result
                // codes.
                val parts = sms.divideMessage(text)
                val latch = CountDownLatch(parts.size)
                rcv = SmsDirectReceiver(err, latch)
                // The receiver is registered before sending so that no sent report is missed.
                // RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
                ContextCompat.registerReceiver(ctx, rcv, IntentFilter(ACTION_SMS_SENT), ContextCompat.RECEIVER_NOT_EXPORTED)
                val sent = ArrayList(parts.indices.map {
                    // Each part uses its index as the request code, so the PendingIntents stay
                    // distinct instead of collapsing into one.
                    PendingIntent.getBroadcast(ctx, it, Intent(ACTION_SMS_SENT).setPackage(ctx.packageName), PendingIntent.FLAG_IMMUTABLE)
                })
                sms.sendMultipartTextMessage(number, null, parts, sent, null)
                val done = latch.await(WAIT_S, TimeUnit.SECONDS)
                val code = err.get()
                // A nonzero error code wins over completion. Otherwise the status is "sent" if
                // every part reported within WAIT_S, else "timeout". In the test, RESULT_OK
                // followed by RESULT_ERROR_GENERIC_FAILURE yields "error" with that code.
                ev.put("status", if (code != 0) "error" else if (done) "sent" else "timeout")
                if (code != 0) ev.put("code", code)
            } catch (t: Throwable) {
                ev.put("status", "error").put("message", t.message ?: "")
            } finally {
                // The receiver is always unregistered, even after a failure. runCatching absorbs
                // the case where it was never registered.
                rcv?.let { runCatching { ctx.unregisterReceiver(it) } }
            }
            act.emitAgent(ev.toString())
        }.start()
    }

    // ===== nudgeها =====
    @JavascriptInterface
    fun setNudgeAuth(token: String) { if (trusted()) Nudges.setAuth(ctx, token) }

    @JavascriptInterface
    fun consumeNudgeTap(): Boolean = trusted() && Nudges.consumeTap(ctx)

    // ===== خریدِ مایکت =====
    @JavascriptInterface
    fun myketPurchase(sku: String, payload: String): Boolean = trusted() && act.billing?.purchase(sku, payload) == true

    @JavascriptInterface
    fun myketRestore() { if (trusted()) act.billing?.recover(manual = true) }

    @JavascriptInterface
    fun myketConsume(token: String) { if (trusted()) act.billing?.consume(token) }
}
