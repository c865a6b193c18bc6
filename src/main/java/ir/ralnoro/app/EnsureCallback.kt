/*
 * Ignores the result map and only counts the given latch down once.
 */
package ir.ralnoro.app

import java.util.concurrent.CountDownLatch

class EnsureCallback(private val latch: CountDownLatch) : (Map<String, Boolean>) -> Unit {
    override fun invoke(it: Map<String, Boolean>) {
        latch.countDown()
    }
}
