// Stands in for Myket's in-app billing service (package ir.mservices.market, IInAppBillingService v3),
// which is not rebuilt here. It answers unpaid: its checkout ends cancelled and nothing is owned.
package ir.ralnoro.app

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import com.android.vending.billing.IInAppBillingService
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class MyketStub(private val app: Application) : IInAppBillingService.Stub() {
    /** Owned INAPP purchases as Myket's purchase JSON; empty until a test adds one. */
    val owned = mutableListOf<String>()

    private fun reply(rc: Int, fill: Bundle.() -> Unit = {}) = Bundle().apply { putInt("RESPONSE_CODE", rc); fill() }

    override fun isBillingSupported(api: Int, pkg: String?, type: String?) = if (api == 3 && type == "inapp") 0 else 3

    override fun getSkuDetails(api: Int, pkg: String?, type: String?, query: Bundle?) = reply(0) {
        val skus = query?.getStringArrayList("ITEM_ID_LIST").orEmpty().filter { it in MyketBilling.SKUS }
        putStringArrayList("DETAILS_LIST", ArrayList(skus.map { JSONObject().put("productId", it).put("type", "inapp").toString() }))
    }

    override fun getBuyIntent(api: Int, pkg: String?, sku: String?, type: String?, payload: String?) =
        if (sku !in MyketBilling.SKUS) reply(4) else reply(0) {
            val checkout = Intent().setClassName(MyketBilling.MARKET_PKG, "${MyketBilling.MARKET_PKG}.Checkout").putExtra("sku", sku)
            putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, checkout, PendingIntent.FLAG_IMMUTABLE))
        }

    override fun getPurchases(api: Int, pkg: String?, type: String?, cont: String?) =
        reply(0) { putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(owned)) }

    override fun consumePurchase(api: Int, pkg: String?, token: String?) =
        if (owned.removeAll { JSONObject(it).optString("purchaseToken") == token }) 0 else 8

    override fun stub(api: Int, pkg: String?, type: String?) = 3
    override fun getBuyIntentToReplaceSkus(api: Int, pkg: String?, old: List<String>?, sku: String?, type: String?, payload: String?) = reply(3)
    override fun getBuyIntentExtraParams(api: Int, pkg: String?, sku: String?, type: String?, payload: String?, extra: Bundle?) = reply(3)
    override fun getPurchaseHistory(api: Int, pkg: String?, type: String?, cont: String?, extra: Bundle?) = reply(3)
    override fun isBillingSupportedExtraParams(api: Int, pkg: String?, type: String?, extra: Bundle?) = 3

    /** Myket's checkout closing as this stand-in answers: the last launched one ends cancelled, with no data. */
    fun closeCheckout(act: Activity) =
        shadowOf(act).callOnActivityResult(shadowOf(act).lastIntentSenderRequest.requestCode, Activity.RESULT_CANCELED, null)

    companion object {
        /** Installs Myket in the package manager and binds this stand-in for its billing intent. */
        fun install(app: Application) = MyketStub(app).also {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = MyketBilling.MARKET_PKG })
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent(MyketBilling.BIND_ACTION).setPackage(MyketBilling.MARKET_PKG), ComponentName(MyketBilling.MARKET_PKG, "Billing"), it)
        }
    }
}
