/*
 * Exercises Myket billing end to end against MyketStub through the page bridge. A checkout closed
 * without payment reports failure, a paid purchase reports its sku and token, restore finds the
 * owned token, and consume removes it. Each outcome is read by parsing the argument the app hands
 * to window.__suvMyketResult in the last evaluated script.
 */
package ir.ralnoro.app

import android.app.Activity
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyketTest {
    /** Runs [step] and returns what the app next hands window.__suvMyketResult. */
    private fun MainActivity.result(step: () -> Unit): JSONObject {
        // Uses an identity comparison, so a new script is noticed even if its text equals the
        // previous one.
        val before = lastJs(); step()
        waitFor { lastJs() !== before }
        // Takes the text after "__suvMyketResult(", drops the closing parenthesis and parses it as
        // a one-element JSON array whose string holds the result JSON. For example,
        // __suvMyketResult("{\"ok\":true}") becomes ["{\"ok\":true}"] and then {"ok":true}.
        return JSONObject(JSONArray("[" + lastJs()!!.substringAfter("__suvMyketResult(").dropLast(1) + "]").getString(0))
    }

    /** The checkout launched after [previous]. */
    private fun MainActivity.checkout(previous: Any?) = shadowOf(this).run {
        // Waits for an IntentSender request that is a different object from [previous], meaning a
        // new checkout was launched.
        waitFor { lastIntentSenderRequest.let { it != null && it !== previous } }; lastIntentSenderRequest
    }

    @Test fun purchaseEndsUnpaidAtMyketAndAPaidOneIsReportedRestoredAndConsumed() {
        val app = RuntimeEnvironment.getApplication()
        val myket = MyketStub.install(app)
        val act = startApp(); val b = act.bridge()
        // A purchase of ralnoro_gold is refused at once with false, and no result is expected from
        // it.
        assertFalse(b.myketPurchase("ralnoro_gold", "u1"))

        val unpaid = act.result {
            val before = act.lastJs()
            assertTrue(b.myketPurchase("ralnoro_plus", "u1"))
            val first = act.checkout(null)
            // The checkout must open an activity in Myket's package.
            assertEquals(MyketBilling.MARKET_PKG, shadowOf(app).nextStartedActivity.component?.packageName)
            myket.closeCheckout(act)
            // Closed within 1.5 s of its launch (as here, unless the machine stalls), the app relaunches it once
            // with the legacy launcher (request 7391), and Myket closes that one too; a slower close reports at once.
            waitFor { act.lastJs() !== before || shadowOf(act).lastIntentSenderRequest !== first }
            // This branch handles both timings named above: a relaunch is closed as well, and a
            // direct report skips it.
            if (shadowOf(act).lastIntentSenderRequest !== first) {
                assertEquals(MyketBilling.REQ_IAB, shadowOf(act).lastIntentSenderRequest.requestCode)
                myket.closeCheckout(act)
            }
        }
        assertFalse(unpaid.getBoolean("ok"))
        assertTrue(unpaid.getString("message"), unpaid.getString("message").startsWith("پرداخت لغو شد؛ پلنی فعال نشد. (کد: "))

        val token = "tok-77"
        val paid = act.result {
            val last = shadowOf(act).lastIntentSenderRequest
            assertTrue(b.myketPurchase("ralnoro_plus", "u2"))
            val req = act.checkout(last)
            val purchase = JSONObject().put("productId", "ralnoro_plus").put("purchaseToken", token).put("purchaseState", 0).toString()
            // The purchase is added to the stub's owned set before the result arrives, so the
            // later restore can find it.
            myket.owned += purchase
            shadowOf(act).callOnActivityResult(req.requestCode, Activity.RESULT_OK,
                Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase))
        }
        assertEquals(listOf(true, "ralnoro_plus", token), listOf(paid.getBoolean("ok"), paid.getString("sku"), paid.getString("token")))

        val restored = act.result { b.myketRestore() }
        // Restore reports the owned token with recovered false.
        assertEquals(listOf(true, token, false), listOf(restored.getBoolean("ok"), restored.getString("token"), restored.getBoolean("recovered")))
        b.myketConsume(token)
        // Consume completes asynchronously, so the test waits until the stub no longer owns the
        // purchase.
        waitFor { myket.owned.isEmpty() }
    }
}
