package ir.ralnoro.app

import android.content.Context

/**
 * حساب‌های ذخیره‌شده برای ورودِ سریع (ایمیل → رمز) در SharedPreferencesِ خصوصیِ برنامه.
 */
object AccountVault {
    private const val PREFS = "ralnoro_accounts"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun save(ctx: Context, email: String, password: String) { prefs(ctx).edit().putString(email, password).apply() }

    fun load(ctx: Context, email: String): String? = prefs(ctx).getString(email, null)
}
