/*
 * Checks a remote JSON version file at most once per process. If that file reports a higher
 * version code than this build, and the user has not snoozed that same code within the last day,
 * it shows a code-built dialog of release notes. check does the network and parsing work on a
 * background thread after a short delay, then passes plain values to show on the UI thread. show
 * writes a snooze record to SharedPreferences that check reads back later. Its install button goes
 * to openInstall, which chooses a store deep link or the site URL based on BuildConfig.STORE.
 */
package ir.ralnoro.app

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object UpdateChecker {

    private const val VERSION_URL = "https://updates.example/version.json"
    private const val SNOOZE_MS = 24L * 60L * 60L * 1000L
    private const val PREFS = "ralnoro_update"
    private const val PKG = BuildConfig.APPLICATION_ID

    /**
     * Set before the thread starts, so any later call in this process returns at once. It stays
     * true even if the fetch fails, so a failed check is not retried until the process restarts.
     */
    @Volatile private var checked = false

    /* فقط یک‌بار — با تأخیر کوتاه و در پس‌زمینه. */
    fun check(act: Activity) {
        if (checked) return
        checked = true
        Thread {
            try {
                // The 4 second pause runs on the worker thread, so the caller's activity is not
                // blocked.
                Thread.sleep(4_000)
                // Adding the current time as a query parameter makes each request URL unique, so
                // an intermediate cache cannot return an old copy of the file.
                val conn = URL(VERSION_URL + "?t=" + System.currentTimeMillis())
                    .openConnection() as HttpURLConnection
                conn.connectTimeout = 8_000
                conn.readTimeout = 8_000
                conn.useCaches = false
                // Any non-200 response ends the check silently, and because checked is already
                // true, nothing is shown this session.
                if (conn.responseCode != 200) return@Thread
                val txt = conn.inputStream.bufferedReader().use { it.readText() }
                val root = JSONObject(txt)
                val storeCodes = root.optJSONObject("storeCodes")
                /* کد مخصوص کانال «site» در صورت وجود، وگرنه versionCode عمومی */
                val storeCode = storeCodes?.optInt(BuildConfig.STORE, 0) ?: 0
                // Example: with storeCodes {"x": 57} and STORE "x", remote is 57. A missing key or
                // a 0 falls back to the top-level versionCode. A missing code yields 0, which is
                // not above any positive build code.
                val remote = if (storeCode > 0) storeCode else root.optInt("versionCode", 0)
                /* versionCode همین بیلد */
                if (remote <= BuildConfig.VERSION_CODE) return@Thread
                // Preferences are read from the worker thread through the activity passed to
                // check.
                val prefs = act.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val snoozed = prefs.getInt("snooze_code", 0)
                val snoozeAt = prefs.getLong("snooze_at", 0)
                // The snooze only holds for the same remote code and only for 24 hours. A higher
                // code published during that window shows the dialog at once.
                if (snoozed == remote && System.currentTimeMillis() - snoozeAt < SNOOZE_MS) return@Thread
                val versionName = root.optString("versionName", "")
                // At most the first 8 array entries are read, and blank ones are dropped after
                // trimming. So 10 entries with 2 blanks among the first 8 yield 6 notes.
                val notes = ArrayList<String>().also { out ->
                    root.optJSONArray("notes")?.let { arr ->
                        for (i in 0 until minOf(arr.length(), 8)) {
                            val n = arr.optString(i, "").trim()
                            if (n.isNotEmpty()) out.add(n)
                        }
                    }
                }
                // This keeps the notes list non-empty, so the dialog always has at least one
                // bullet.
                if (notes.isEmpty()) notes.add("نسخه\u200cی جدید سوورنو با بهبودها و امکانات تازه آمده است.")
                // A missing or blank siteUrl falls back to the fixed download address.
                val siteUrl = root.optString("siteUrl", "").ifBlank { "https://download.example" }
                act.runOnUiThread {
                    // The activity may have finished during the delay or the request. A dialog
                    // needs a live activity window, so the dialog is skipped in that case.
                    if (!act.isFinishing && !act.isDestroyed) show(act, remote, versionName, notes, siteUrl)
                }
            } catch (_: Throwable) {
                /* سکوت: خطای شبکه یا داده نباید برنامه را بیندازد */
            }
        }.start()
    }

    /**
     * Converts dp to pixels and truncates. Example: 22 dp at density 2.0 gives 44 px, and at 2.75
     * it gives 60 px.
     */
    private fun dp(c: Context, v: Int) = (v * c.resources.displayMetrics.density).toInt()

    /**
     * Builds the whole dialog from code. Its snooze record uses the same PREFS keys that check
     * compares against.
     */
    private fun show(
        act: Activity,
        code: Int,
        versionName: String,
        notes: List<String>,
        siteUrl: String,
    ) {
        val dlg = Dialog(act)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            val pad = dp(act, 22); setPadding(pad, pad, pad, dp(act, 18))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#0B1626")); cornerRadius = dp(act, 24).toFloat()
                setStroke(dp(act, 1), Color.parseColor("#1E3A5F"))
            }
        }
        root.addView(TextView(act).apply {
            text = "\ud83d\ude80  نسخه\u200cی جدید سوورنو آمده"; setTextColor(Color.WHITE); textSize = 18f
            typeface = Typeface.DEFAULT_BOLD; textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        })
        if (versionName.isNotBlank()) {
            root.addView(TextView(act).apply {
                text = "نسخه\u200cی $versionName"; setTextColor(Color.parseColor("#4DA3FF"))
                textSize = 13f; textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                setPadding(0, dp(act, 4), 0, 0)
            })
        }
        root.addView(TextView(act).apply {
            text = "تغییرات این نسخه:"; setTextColor(Color.parseColor("#8FA3BF"))
            textSize = 13f; textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            setPadding(0, dp(act, 16), 0, dp(act, 6))
        })
        val notesBox = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        for (n in notes) notesBox.addView(TextView(act).apply {
            text = "•  $n"; setTextColor(Color.parseColor("#D5E0F0")); textSize = 14.5f
            setLineSpacing(0f, 1.15f); textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            setPadding(0, dp(act, 3), 0, dp(act, 3))
        })
        // The ScrollView lets a long notes list scroll instead of pushing the buttons out of the
        // dialog.
        val sv = ScrollView(act).apply { addView(notesBox) }
        root.addView(sv, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val btns = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(0, dp(act, 20), 0, 0)
        }
        fun btn(label: String, primary: Boolean) = Button(act).apply {
            text = label; isAllCaps = false; textSize = 15f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(if (primary) Color.WHITE else Color.parseColor("#9FB4D0"))
            stateListAnimator = null
            background = GradientDrawable().apply {
                cornerRadius = dp(act, 14).toFloat()
                if (primary) setColor(Color.parseColor("#2F7BFF"))
                else { setColor(Color.TRANSPARENT); setStroke(dp(act, 1), Color.parseColor("#2A4468")) }
            }
        }
        val later = btn("بعداً", false)
        val now = btn("نصب نسخه جدید", true)
        // Both buttons have width 0 and weight 1, so they split the row equally. In this RTL row
        // the first child added, the install button, sits on the right.
        btns.addView(now, LinearLayout.LayoutParams(0, dp(act, 48), 1f))
        btns.addView(later, LinearLayout.LayoutParams(0, dp(act, 48), 1f).apply { marginStart = dp(act, 10) })
        root.addView(btns)

        // Saves the shown code and the current time. check later suppresses the dialog only while
        // both still match within SNOOZE_MS.
        fun snooze() {
            act.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("snooze_code", code).putLong("snooze_at", System.currentTimeMillis()).apply()
        }
        later.setOnClickListener { snooze(); dlg.dismiss() }
        // Back or an outside touch cancels the dialog and also snoozes. A plain dismiss does not
        // fire this listener, so the install button records no snooze.
        dlg.setOnCancelListener { snooze() }
        now.setOnClickListener { dlg.dismiss(); openInstall(act, siteUrl) }

        dlg.setContentView(root)
        dlg.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The width is 92% of the screen, capped at 420 dp.
            val w = (act.resources.displayMetrics.widthPixels * 0.92).toInt()
            // Example: a 1080 px screen at density 2.75 gives w = 993, and 420 dp is 1155 px, so
            // the width is 993.
            setLayout(minOf(w, dp(act, 420)), ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }
        dlg.show()
    }

    /**
     * Any failure while launching, including a missing handler for the site URL, is swallowed, so
     * the button simply does nothing.
     */
    private fun openInstall(act: Activity, siteUrl: String) {
        try {
            /* کانال انتشار همین بیلد */
            when (BuildConfig.STORE) {
                "bazaar" -> openStore(act,
                    "bazaar://details?id=$PKG", "com.farsitel.bazaar",
                    "https://cafebazaar.ir/app/$PKG")
                "myket" -> openStore(act,
                    "myket://details?id=$PKG", MyketBilling.MARKET_PKG,
                    "https://myket.ir/app/$PKG")
                else -> act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(siteUrl)))
            }
        } catch (_: Throwable) { }
    }

    private fun openStore(act: Activity, deep: String, pkg: String, web: String) {
        try {
            // setPackage limits the deep link to that one store app. If the app is absent,
            // ActivityNotFoundException falls through to the web page. Any error there is caught
            // by openInstall.
            act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(deep)).setPackage(pkg))
        } catch (_: ActivityNotFoundException) {
            act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(web)))
        }
    }
}
