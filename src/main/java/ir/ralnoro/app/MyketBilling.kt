package ir.ralnoro.app

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.android.vending.billing.IInAppBillingService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Myket one-time purchases via the In-App-Billing v3 AIDL service, without a vendor SDK.
 * Binds the service, checks billing support, asks for skuDetails (diagnostic), requests a buy
 * intent and launches the Myket checkout, then queries owned items for recovery and restore.
 * Every outcome is reported to the web page through `window.__suvMyketResult`.
 */
class MyketBilling(private val act: MainActivity) {

    companion object {
        const val MARKET_PKG = "ir.mservices.market"
        const val BIND_ACTION = "ir.mservices.market.InAppBillingService.BIND"
        const val REQ_IAB = 7391
        // The only product ids that are bought or reported.
        val SKUS = setOf("ralnoro_start", "ralnoro_plus", "ralnoro_credit_c5", "ralnoro_credit_c10", "ralnoro_credit_c20")
        const val API = 3
        const val BIND_TIMEOUT_MS = 8000L

        // A checkout that returns faster than this without any result is treated as not opened.
        const val QUICK_CLOSE_MS = 1500L
    }

    private val io = Executors.newSingleThreadExecutor()
    private val ui = Handler(Looper.getMainLooper())
    @Volatile private var released = false
    @Volatile private var svc: IInAppBillingService? = null
    private var binding = false
    private val lock = Any()
    private val waiting = ArrayList<(IInAppBillingService?) -> Unit>()
    @Volatile private var launchAt = 0L

    // One purchase may retry once with the legacy launcher and once after a transient buy-intent
    // error, so recover/startBuy recursion cannot spawn an unbounded checkout loop.
    @Volatile private var retriedLegacy = false
    @Volatile private var retriedBuy = false
    @Volatile private var lastSku = ""
    @Volatile private var lastPayload = ""

    // Step trace shown as a code suffix in failure messages, e.g. "-b0":
    // b0=no service s=billing support rc d=skuDetails rc/count i=buy intent rc x=remote error
    // L=launch failed p=bad purchase data q=quick close r=result rc
    @Volatile private var diag = ""

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val s = IInAppBillingService.Stub.asInterface(binder)
            svc = s
            drain(s)
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            svc = null
            synchronized(lock) { binding = false }
        }
        // A dead or null binding is drained as unavailable instead of stranding every waiter
        // until the timeout.
        override fun onBindingDied(name: ComponentName?) { svc = null; drain(null) }
        override fun onNullBinding(name: ComponentName?) { svc = null; drain(null) }
    }

    /** Deliver the connection state to every waiter queued during the bind. */
    private fun drain(s: IInAppBillingService?) {
        val list: List<(IInAppBillingService?) -> Unit>
        synchronized(lock) { binding = false; list = ArrayList(waiting); waiting.clear() }
        for (cb in list) { try { io.execute { try { cb(s) } catch (_: Throwable) {} } } catch (_: Throwable) {} }
    }

    private fun installed(): Boolean = try {
        act.packageManager.getPackageInfo(MARKET_PKG, 0); true
    } catch (_: Throwable) { false }

    /** Run [cb] with a bound service (or null). Binds only once; concurrent callers queue. */
    private fun withService(cb: (IInAppBillingService?) -> Unit) {
        val cur = svc
        if (cur != null) { try { io.execute { try { cb(cur) } catch (_: Throwable) {} } } catch (_: Throwable) {}; return }
        var needBind = false
        synchronized(lock) { waiting.add(cb); if (!binding) { binding = true; needBind = true } }
        if (!needBind) return
        var bound = false
        try {
            bound = act.applicationContext.bindService(
                Intent(BIND_ACTION).setPackage(MARKET_PKG),
                conn, Context.BIND_AUTO_CREATE
            )
        } catch (_: Throwable) { bound = false }
        if (!bound) { drain(null); return }
        // A bind that never connects (service stuck creating) must not strand every waiter forever.
        ui.postDelayed({
            val stillBinding = synchronized(lock) { binding }
            if (stillBinding && svc == null) drain(null)
        }, BIND_TIMEOUT_MS)
    }

    private fun toWeb(json: JSONObject) {
        val js = "window.__suvMyketResult&&window.__suvMyketResult(${JSONObject.quote(json.toString())})"
        act.webView.post { act.webView.evaluateJavascript(js, null) }
    }

    /** Diagnostic code appended to user-visible failures. */
    private fun tag(extra: String = ""): String {
        val d = (diag + extra).trim('-')
        return if (d.isBlank()) "" else " (کد: $d)"
    }

    private fun fail(message: String, silent: Boolean = false) {
        toWeb(JSONObject().put("ok", false).put("message", message).put("silent", silent))
    }

    internal fun okResult(sku: String, token: String, recovered: Boolean) {
        toWeb(JSONObject().put("ok", true).put("sku", sku).put("token", token).put("recovered", recovered))
    }

    /** Reads `token`, falling back to `purchaseToken` when it is blank. */
    internal fun tokenOf(iab: JSONObject): String {
        val t = iab.optString("token")
        return if (t.isBlank()) iab.optString("purchaseToken") else t
    }

    private fun msgFor(rc: Int, fromBuy: Boolean): String = when (rc) {
        7 -> "این پلن قبلاً پرداخت شده؛ در حال تأیید آن هستیم."
        3 -> "پرداخت درون‌برنامه‌ای مایکت روی این گوشی فعال نیست؛ مایکت را به‌روز کن و با حساب مایکت وارد شو."
        5 -> "تنظیمات پرداخت این نسخه‌ی برنامه کامل نیست؛ لطفاً به پشتیبانی Ralnoro خبر بده."
        4 -> "این پلن در مایکت در دسترس نیست؛ کمی بعد دوباره امتحان کن."
        2 -> "اتصال اینترنت یا سرویس مایکت در دسترس نیست؛ دوباره امتحان کن."
        1 -> if (fromBuy) {
            "مایکت پنجره‌ی پرداخت را شروع نکرد؛ مایکت را به‌روز کن، با حساب مایکت وارد شو و دوباره امتحان کن."
        } else {
            "پرداخت لغو شد؛ پلنی فعال نشد."
        }
        else -> "پرداخت مایکت انجام نشد؛ دوباره امتحان کن."
    }

    // MARK: buy

    fun purchase(sku: String, payload: String): Boolean {
        if (released || sku !in SKUS || !installed()) return false
        lastSku = sku; lastPayload = payload; retriedLegacy = false; retriedBuy = false; diag = ""
        startBuy(sku, payload, false)
        return true
    }

    /** Checks billing support, then requests a buy intent and launches the checkout. */
    private fun startBuy(sku: String, obfuscatedId: String, fromLegacy: Boolean) {
        withService { s ->
            if (s == null) { diag += "-b0"; fail("اتصال به مایکت برقرار نشد؛ مایکت را به‌روز کن و دوباره امتحان کن.${tag()}"); return@withService }
            try {
                val supported = s.isBillingSupported(API, act.packageName, "inapp")
                if (supported != 0) {
                    diag += "-s$supported"
                    fail("پرداخت درون‌برنامه‌ای در این نسخه‌ی مایکت پشتیبانی نمی‌شود؛ مایکت را به‌روز کن.${tag()}")
                    return@withService
                }
                // Ask for the product details first; an empty catalog for the SKU fails early,
                // while errors in this query are ignored.
                try {
                    val q = Bundle().apply { putStringArrayList("ITEM_ID_LIST", arrayListOf(sku)) }
                    val details = s.getSkuDetails(API, act.packageName, "inapp", q)
                    val dRc = details.getInt("RESPONSE_CODE", 6)
                    val dList = details.getStringArrayList("DETAILS_LIST")
                    Log.w("RalnoroMyket", "skuDetails sku=$sku rc=$dRc count=${dList?.size ?: -1}")
                    diag += "-d$dRc/${dList?.size ?: -1}"
                    if (dRc == 0 && dList != null && dList.isEmpty()) {
                        fail("محصول «$sku» هنوز در مایکت فعال نیست؛ لطفاً به پشتیبانی Ralnoro خبر بده.${tag()}")
                        return@withService
                    }
                } catch (_: Throwable) { /* unavailable diagnostics must not block a valid intent */ }
                // The developer payload is capped at 100 characters.
                val bi = s.getBuyIntent(API, act.packageName, sku, "inapp", obfuscatedId.take(100))
                val rc = bi.getInt("RESPONSE_CODE", 6)
                Log.w("RalnoroMyket", "buyIntent sku=$sku rc=$rc legacy=$fromLegacy")
                diag += "-i$rc"
                if (rc == 7) { recover(manual = true); return@withService }
                val pi = bi.getParcelable<PendingIntent>("BUY_INTENT")
                if (rc != 0 || pi == null) {
                    if ((rc == 1 || rc == 6) && !retriedBuy) {
                        retriedBuy = true
                        try { Thread.sleep(700) } catch (_: Throwable) {}
                        startBuy(sku, obfuscatedId, fromLegacy)
                        return@withService
                    }
                    fail(msgFor(rc, fromBuy = true) + tag())
                    return@withService
                }
                act.runOnUiThread {
                    launchAt = System.currentTimeMillis()
                    try {
                        if (fromLegacy) act.launchIabLegacy(pi.intentSender)
                        else act.launchIab(pi.intentSender)
                    } catch (_: Throwable) {
                        try { act.launchIabLegacy(pi.intentSender) } catch (_: Throwable) {
                            fail("پنجره‌ی پرداخت مایکت باز نشد؛ دوباره امتحان کن.${tag("-L")}")
                        }
                    }
                }
            } catch (_: Throwable) {
                diag += "-x"
                fail("ارتباط با مایکت قطع شد؛ دوباره امتحان کن.${tag()}")
            }
        }
    }

    /** Handles the result of the Myket checkout activity. */
    fun onPurchaseResult(resultCode: Int, data: Intent?) {
        val elapsed = System.currentTimeMillis() - launchAt
        val numericRc = data?.extras?.get("RESPONSE_CODE")
        val hasNumericRc = numericRc is Number
        val rc = if (hasNumericRc) numericRc.toInt()
                 else if (resultCode == Activity.RESULT_OK) 0 else 1
        val iabData = data?.getStringExtra("INAPP_PURCHASE_DATA")
        Log.w("RalnoroMyket", "purchaseResult resultCode=$resultCode rc=$rc hasRc=$hasNumericRc hasData=${iabData != null} elapsed=${elapsed}ms")
        if (rc == 0 && iabData != null) {
            try {
                val iab = JSONObject(iabData)
                val productId = iab.optString("productId")
                val token = tokenOf(iab)
                if (iab.optInt("purchaseState", 0) == 0 && token.isNotBlank() && productId in SKUS) {
                    okResult(productId, token, false)
                    return
                }
            } catch (_: Throwable) {}
            fail("اطلاعات خرید معتبر نبود؛ پلنی فعال نشد. اگر پولی کم شده به پشتیبانی تیکت بفرست.${tag("-p")}")
            return
        }
        if (rc == 7) { recover(manual = true); return }
        // A checkout that closed this fast without any result most likely never opened, so
        // retry once with the legacy launcher before considering recovery.
        if (!hasNumericRc && data == null && elapsed < QUICK_CLOSE_MS && lastSku.isNotBlank() && !retriedLegacy) {
            retriedLegacy = true
            diag += "-q"
            startBuy(lastSku, lastPayload, true)
            return
        }
        diag += "-r$rc"
        val msg = when {
            resultCode != Activity.RESULT_OK && data == null -> msgFor(1, fromBuy = false)
            else -> msgFor(rc, fromBuy = false)
        }
        // On failure, one last owned-items sweep (a charge may have landed) before giving up.
        recover(manual = true, notFoundMsg = msg + tag())
    }

    // MARK: owned items (restore + resume) — INAPP list, filtered to Ralnoro SKUs

    fun recover(manual: Boolean, notFoundMsg: String? = null) {
        if (released || !installed()) {
            if (manual && notFoundMsg != null) fail(notFoundMsg)
            return
        }
        val now = System.currentTimeMillis()
        // Automatic restore runs at most once every 20 seconds; manual restore always runs.
        if (!manual && now - lastRecover < 20000) return
        lastRecover = now
        withService { s ->
            if (s == null) {
                if (manual) fail(notFoundMsg ?: "اتصال به مایکت برقرار نشد؛ دوباره امتحان کن.")
                return@withService
            }
            try {
                var cont: String? = null; var found = false; var loops = 0
                do {
                    val b = s.getPurchases(API, act.packageName, "inapp", cont)
                    if (b.getInt("RESPONSE_CODE", 6) != 0) break
                    for (raw in (b.getStringArrayList("INAPP_PURCHASE_DATA_LIST") ?: ArrayList())) {
                        try {
                            val iab = JSONObject(raw)
                            val productId = iab.optString("productId")
                            val token = tokenOf(iab)
                            if (productId !in SKUS || token.isBlank() || iab.optInt("purchaseState", 0) != 0) continue
                            try { okResult(productId, token, !manual) } catch (_: Throwable) {}
                            found = true
                        } catch (_: Throwable) {}
                    }
                    cont = b.getString("INAPP_CONTINUATION_TOKEN")
                } while (cont != null && ++loops < 10)
                if (manual && !found) fail(notFoundMsg ?: "پرداخت قبلی پیدا نشد؛ دوباره امتحان کن.")
            } catch (_: Throwable) {
                if (manual) fail(notFoundMsg ?: "ارتباط با مایکت قطع شد؛ دوباره امتحان کن.")
            }
        }
    }

    @Volatile private var lastRecover = 0L

    // MARK: consume

    fun consume(token: String) {
        if (released || token.isBlank()) return
        withService { s -> try { s?.consumePurchase(API, act.packageName, token) } catch (_: Throwable) {} }
    }

    // MARK: lifecycle

    fun release() {
        released = true
        try { ui.removeCallbacksAndMessages(null) } catch (_: Throwable) {}
        try { act.applicationContext.unbindService(conn) } catch (_: Throwable) {}
        try { io.shutdown() } catch (_: Throwable) {}
    }
}
