/*
 * Keeps one trip-load draft per user in a private preferences file, with each key carrying that
 * user's prefix. save writes or removes a draft, and load rebuilds it using empty or false
 * defaults for missing keys.
 */
package ke.co.puresafe.android

import android.content.Context

object TripLoadStore {
    private const val PREFS = "puresafe_trip_load"
    /**
     * For user 42 the prefix is u_42_, giving keys such as u_42_driver_id.
     */
    internal fun prefix(userId: String) = "u_${userId}_"

    fun save(context: Context, userId: String, draft: TripLoadDraft) {
        // Blank ids store nothing, and load likewise returns an empty draft for them.
        if (userId.isBlank()) return
        // A draft without both driver and truck is not kept; drop any stored one for this user
        if (draft.driverId.isBlank() || draft.truckId.isBlank()) {
            clearUser(context, userId); return
        }
        val p = prefix(userId)
        // apply writes to disk in the background, but reads in this process already see the new
        // values.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("${p}driver_id", draft.driverId)
            .putString("${p}truck_id", draft.truckId)
            .putString("${p}litres", draft.litres)
            .putBoolean("${p}saved", draft.saved)
            .apply()
    }

    fun load(context: Context, userId: String): TripLoadDraft {
        if (userId.isBlank()) return TripLoadDraft()
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val p = prefix(userId)
        return TripLoadDraft(
            driverId = sp.getString("${p}driver_id", "") ?: "",
            truckId = sp.getString("${p}truck_id", "") ?: "",
            litres = sp.getString("${p}litres", "") ?: "",
            saved = sp.getBoolean("${p}saved", false),
        )
    }

    /**
     * Wipes the whole file, dropping the drafts of all users at once.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Removes only this user's four keys, so the drafts of other users stay.
     */
    internal fun clearUser(context: Context, userId: String) {
        val p = prefix(userId)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("${p}driver_id")
            .remove("${p}truck_id")
            .remove("${p}litres")
            .remove("${p}saved")
            .apply()
    }
}
