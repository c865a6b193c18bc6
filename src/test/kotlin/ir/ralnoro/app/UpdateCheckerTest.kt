/*
 * Tests UpdateChecker's dialog against the version.json that StubServer serves. That file holds
 * versionCode 121, a site store code of 130, one note and a siteUrl. Each test starts the app,
 * waits for the dialog and presses a button by its label. Before each test, and again in
 * checkAgain, reflection sets UpdateChecker's private static "checked" flag back to false, so a
 * check can run more than once in the same process.
 */
package ir.ralnoro.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private fun resetOncePerProcess() =
        UpdateChecker::class.java.getDeclaredField("checked").apply { isAccessible = true }.setBoolean(null, false)

    /**
     * Threads are matched on any stack frame whose class name, cut at "$", is UpdateChecker, so
     * nested and lambda classes count too; each one is joined with no time limit.
     */
    @Before fun setUp() {
        // A check left running by an earlier test would show its dialog in this one: let it end first.
        Thread.getAllStackTraces().filterValues { s -> s.any { it.className.substringBefore("$") == UpdateChecker::class.java.name } }
            .keys.forEach { it.join() }
        resetOncePerProcess()
        StubServer.install()
        StubServer.versionJson =
            """{"versionCode":121,"storeCodes":{"site":130},"notes":["Faster replies"],"siteUrl":"https://dl.example/r.apk"}"""
    }

    /**
     * Clearing the property makes version.json answer 404 for anything that runs next.
     */
    @After fun tearDown() { StubServer.versionJson = null }

    /**
     * Walks the view tree depth first and collects every TextView leaf, Buttons included, in child
     * order.
     */
    private fun View.texts(): List<TextView> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else listOfNotNull(this as? TextView)

    /** Waits for the update dialog and presses [label], returning the dialog's texts. */
    private fun press(label: String): List<String> {
        // waitFor idles the main looper, so a dialog that the checker's own thread posts gets
        // shown.
        waitFor(20_000) { ShadowDialog.getLatestDialog() != null }
        val views = ShadowDialog.getLatestDialog().window!!.decorView.texts()
        // The label has to match a text exactly, or first throws NoSuchElementException; the texts
        // are collected before the click dismisses the dialog.
        views.first { it.text == label }.performClick()
        return views.map { it.text.toString() }
    }

    /** Runs another check on [act] and waits for its thread to end. */
    private fun checkAgain(act: Activity) {
        resetOncePerProcess()
        // Threads that appear between the two snapshots are taken to be this check's, and each is
        // joined for up to 20 s.
        val before = Thread.getAllStackTraces().keys
        UpdateChecker.check(act)
        (Thread.getAllStackTraces().keys - before).forEach { it.join(20_000) }
        idleMain()
    }

    @Test fun newerSiteCodeShowsNotesAndInstallOpensSite() {
        val act = startApp()
        // The dialog shows each note with a "•  " prefix.
        assertTrue("•  Faster replies" in press("نصب نسخه جدید"))
        val open = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://dl.example/r.apk", open.dataString)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun laterSnoozesThatCodeAndCodeNotAbove121ShowsNothing() {
        val act = startApp()
        press("بعداً")
        checkAgain(act)
        StubServer.versionJson = """{"versionCode":121}"""
        checkAgain(act)
        // Two more checks, one of them with versionCode 121 alone, still leave only the dialog
        // from the first press.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }
}
