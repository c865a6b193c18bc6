// Stands in for the phone's SMS service ("isms"), which SmsManager.getDefault() asks for its
// subscription: a phone with one SIM. Robolectric serves no such service; ShadowSmsManager sends.
package ir.ralnoro.app

import android.os.IBinder
import android.os.IInterface
import com.android.internal.telephony.ISms
import org.robolectric.shadows.ShadowServiceManager

class SmsServiceStub(private val subId: Int) : IInterface {
    override fun asBinder(): IBinder? = null
    fun getPreferredSmsSubscription() = subId

    companion object {
        fun install(subId: Int = 1) = ShadowServiceManager.addBinderService("isms", ISms::class.java, SmsServiceStub(subId))
    }
}
