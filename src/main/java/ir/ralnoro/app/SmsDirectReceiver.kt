/*
 * Each broadcast counts the latch down, and a result other than RESULT_OK is stored in err only
 * while err still holds 0, so the first failure wins.
 */
package ir.ralnoro.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

class SmsDirectReceiver(
    private val err: AtomicInteger,
    private val latch: CountDownLatch
) : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (resultCode != Activity.RESULT_OK) err.compareAndSet(0, resultCode)
        latch.countDown()
    }
}
