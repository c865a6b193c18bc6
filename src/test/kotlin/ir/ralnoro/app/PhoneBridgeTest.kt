/*
 * Tests each PhoneBridge entry point through a started MainActivity: saving downloads, Google
 * sign-in, device-lock authentication, logging in with a saved account, permission requests, SMS
 * sending and refusal on an untrusted host. Helpers stand in for the user and the radio by
 * answering the lock screen, the permission dialog and each SMS part's sent report. Most checks
 * compare or parse the last script the activity evaluated.
 */
package ir.ralnoro.app

import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.SEND_SMS
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.DownloadManager
import android.app.KeyguardManager
import android.provider.MediaStore
import android.telephony.SmsManager
import android.util.Base64
import android.webkit.CookieManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneBridgeTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds the script the bridge is expected to evaluate. For example,
     * call("handleNativeAuth","r0","nolock") gives
     * window.handleNativeAuth&&window.handleNativeAuth("r0","nolock").
     */
    private fun call(fn: String, vararg a: String) = "window.$fn&&window.$fn(" + a.joinToString(",") { JSONObject.quote(it) } + ")"
    /** The arguments of the page function [fn] in the last JavaScript handed over. */
    private fun MainActivity.args(fn: String) = JSONArray("[" + lastJs()!!.substringAfter("window.$fn(").dropLast(1) + "]")
    private fun MainActivity.secure(on: Boolean) = shadowOf(getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(on)

    /** Answers the device's confirm-credential screen the bridge started. */
    private fun MainActivity.answerLock(code: Int) {
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", started.intent.action)
        // Idles the main looper so the result callback and the script it posts have both run.
        shadowOf(this).receiveResult(started.intent, code, null); idleMain()
    }

    /** Answers the system's permission dialog as the user would. */
    @Suppress("DEPRECATION")
    private fun MainActivity.answerPerms(grant: Boolean) {
        // Waits because sendSms asks for permission from its own thread.
        waitFor { shadowOf(this).lastRequestedPermission != null }
        val r = shadowOf(this).lastRequestedPermission
        if (grant) shadowOf(app).grantPermissions(*r.requestedPermissions)
        // 0 and -1 are the granted and denied values handed to the activity for each requested
        // permission.
        onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size) { if (grant) 0 else -1 })
    }

    /** Sends [text] to [to] as the page does, lets the radio answer each part with [codes], returns the event. */
    private fun MainActivity.sms(to: String, text: String, vararg codes: Int): JSONObject {
        val before = lastJs(); bridge().sendSms(to, text)
        val sm = shadowOf(SmsManager.getDefault())
        waitFor { sm.lastSentMultipartTextMessageParams != null }
        val p = sm.lastSentMultipartTextMessageParams; sm.clearLastSentMultipartTextMessageParams()
        // The parts are joined again to prove the split lost nothing.
        assertEquals(to to text, p.destinationAddress to p.parts.joinToString(""))
        // Sends each part's PendingIntent with its own result code, which is the code the sent
        // receiver sees.
        p.sentIntents.forEachIndexed { i, pi -> pi.send(this, codes[i], null) }
        waitFor { lastJs() != before }
        return JSONObject(args("amAgentEvent").getString(0))
    }

    /**
     * Checks each download route. A data: URL is decoded and written through MediaStore. A blob:
     * URL becomes a page script that calls saveFile back, which writes under Downloads. An https
     * URL is queued with DownloadManager, carrying the page's cookie.
     */
    @Test fun downloadsAreSavedOrQueued() {
        val media = Robolectric.buildContentProvider(MediaStoreStub::class.java).create("media").get()
        val act = startApp(); val download = shadowOf(act.webView).downloadListener
        fun saved() = media.rows.entries.last().let { (uri, row) -> row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) to String(media.file(uri).readBytes()) }
        download.onDownloadStart("data:text/plain;base64," + Base64.encodeToString("hi".toByteArray(), Base64.NO_WRAP), "", "attachment; filename=a.txt", "text/plain", 2)
        assertEquals("a.txt" to "hi", saved())
        // a blob: is read by the page, which hands it back through RalnoroNative.saveFile
        download.onDownloadStart("blob:https://chat.webchat.example/1", "", "attachment; filename=notes.txt", "text/plain", 4)
        assertTrue(act.lastJs()!!.contains("RalnoroNative.saveFile(\"notes.txt\""))
        act.bridge().saveFile("notes.txt", "text/plain", Base64.encodeToString("سلام".toByteArray(), Base64.DEFAULT)); idleMain()
        assertEquals("notes.txt" to "سلام", saved())
        assertTrue(media.rows.keys.last().toString().startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString()))
        val url = "https://chat.webchat.example/f.pdf"
        CookieManager.getInstance().setCookie(url, "s=1")
        download.onDownloadStart(url, "", "", "application/pdf", 9)
        val dm = act.getSystemService(DownloadManager::class.java)!!
        // Only one download has been queued, so the first row holds its id.
        val id = dm.query(DownloadManager.Query()).use { it.moveToNext(); it.getLong(it.getColumnIndex(DownloadManager.COLUMN_ID)) }
        val req = shadowOf(shadowOf(dm).getRequest(id))
        assertEquals(url, req.uri.toString())
        assertTrue(req.requestHeaders.any { it.first == "Cookie" && it.second.contains("s=1") })
    }

    @Test fun googleSignInHandsTheTokenOrCancel() {
        GoogleSignInStub.install(app)
        val act = startApp(); val b = act.bridge()
        b.googleSignIn("web-1.apps.googleusercontent.com"); idleMain()
        val r = act.args("handleNativeGoogle")
        assertEquals("ok", r[0])
        // The stub's token is a JWT. Its URL-safe base64 payload must carry the client id as
        // "aud".
        val claims = JSONObject(String(Base64.decode(r.getString(1).split('.')[1], Base64.URL_SAFE)))
        assertEquals("web-1.apps.googleusercontent.com", claims["aud"])
        GoogleSignInStub.cancel = true
        b.googleSignIn("web-1.apps.googleusercontent.com"); idleMain()
        GoogleSignInStub.cancel = false
        assertEquals(call("handleNativeGoogle", "cancel", ""), act.lastJs())
    }

    @Test fun authenticateAsksTheDeviceLock() {
        val act = startApp(); val b = act.bridge()
        // Without a secure lock the answer is "nolock", and no screen is started.
        b.authenticate("r0"); idleMain()
        assertEquals(call("handleNativeAuth", "r0", "nolock"), act.lastJs())
        act.secure(true)
        b.authenticate("r1"); act.answerLock(RESULT_OK)
        assertEquals(call("handleNativeAuth", "r1", "ok"), act.lastJs())
        b.authenticate("r2"); act.answerLock(RESULT_CANCELED)
        assertEquals(call("handleNativeAuth", "r2", "cancel"), act.lastJs())
    }

    @Test fun loginWithSavedAccountAfterTheLock() {
        val act = startApp(); val b = act.bridge(); act.secure(true)
        assertTrue(b.saveAccount("a@b.example", "pw-1"))
        b.loginWithAccount("a@b.example", "r1"); act.answerLock(RESULT_OK)
        assertEquals(call("handleNativeLogin", "r1", "ok", "pw-1"), act.lastJs())
        b.loginWithAccount("c@d.example", "r2"); act.answerLock(RESULT_OK)
        // An email with nothing saved answers "none" with an empty password, even after a
        // successful lock.
        assertEquals(call("handleNativeLogin", "r2", "none", ""), act.lastJs())
    }

    @Test fun requestPermissionsReportsWhatIsGranted() {
        val act = startApp()
        act.bridge().requestPermissions("p1", """["$RECORD_AUDIO"]""")
        act.answerPerms(true); idleMain()
        val r = act.args("__suvNative")
        assertEquals("p1", r[0])
        val o = JSONObject(r.getString(1))
        assertEquals("done", o["status"])
        assertTrue(o.getJSONObject("granted").getBoolean(RECORD_AUDIO))
    }

    @Test fun sendSmsReportsTheRadioResult() {
        val act = startApp()
        // The first send is denied permission and reports "no_permission".
        act.bridge().sendSms("+989120000000", "hi"); act.answerPerms(false)
        waitFor { act.lastJs().orEmpty().contains("amAgentEvent") }
        assertEquals("no_permission", JSONObject(act.args("amAgentEvent").getString(0))["status"])
        SmsServiceStub.install(); shadowOf(app).grantPermissions(SEND_SMS)
        assertEquals("sent", act.sms("+989120000001", "hi", RESULT_OK)["status"])
        // 200 characters are sent as two parts. The failed second part makes the whole event
        // "error", carrying that code.
        val ev = act.sms("+989120000002", "x".repeat(200), RESULT_OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        assertEquals("error" to SmsManager.RESULT_ERROR_GENERIC_FAILURE, ev["status"] to ev["code"])
    }

    @Test fun untrustedPageIsRefused() {
        // A bridge on an untrusted host starts no lock screen and stores nothing.
        val act = startApp(); val b = act.bridge("evil.example"); act.secure(true)
        assertFalse(b.saveAccount("a@b.example", "pw-1"))
        b.authenticate("r1"); b.loginWithAccount("a@b.example", "r2"); idleMain()
        assertNull(shadowOf(act).nextStartedActivityForResult)
        assertNull(AccountVault.load(act, "a@b.example"))
    }
}
