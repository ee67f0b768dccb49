/*
 * Keeps a signed-in Gate's identity and report date range in private shared preferences. save
 * writes them with a signed-in flag; restore refills Gate only when that flag and a non-blank
 * email exist, then opens the app on Home; clear erases it all.
 */
package ke.co.puresafe.android

import android.content.Context

object SessionStore
{
    private const val PREFS = "puresafe_session"
    private const val KEY_SIGNED_IN = "signed_in"

    fun save(context: Context, gate: Gate)
    {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SIGNED_IN, true)
            .putString("email", gate.email)
            .putString("user_id", gate.userId)
            .putString("login_user_id", gate.loginUserId)
            .putString("role", gate.role)
            .putString("report_sdate", gate.reportSdate)
            .putString("report_edate", gate.reportEdate)
            .apply()
    }

    fun restore(gate: Gate, context: Context): Boolean
    {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(KEY_SIGNED_IN, false)) return false
        val email = prefs.getString("email", "").orEmpty()
        // A set flag with a blank email counts as signed out, and gate stays untouched.
        if (email.isBlank()) return false
        gate.email = email
        gate.userId = prefs.getString("user_id", "").orEmpty()
        gate.loginUserId = prefs.getString("login_user_id", "").orEmpty()
        gate.role = staffResolveRole(prefs.getString("role", "").orEmpty())
        gate.reportSdate = prefs.getString("report_sdate", "").orEmpty()
        gate.reportEdate = prefs.getString("report_edate", "").orEmpty()
        ensureReportDatesInitialized(gate)
        // Only the "client" role maps to the customer side; any other role goes to staff.
        gate.authSide = if (gate.role == "client") "customer" else "staff"
        gate.authMode = "login"
        gate.route = "app"
        gate.tab = "Home"
        gate.output = ""
        return true
    }

    fun clear(context: Context)
    {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
