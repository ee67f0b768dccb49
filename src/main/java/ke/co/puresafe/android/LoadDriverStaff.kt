package ke.co.puresafe.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Fetch the system-users list and cache only the drivers. */
internal suspend fun loadDriverStaff(staff: MutableState<List<JSONObject>>) {
    // A failed fetch becomes an empty string, not an exception; only the first 40 users (page 1)
    // are ever filtered for drivers.
    staff.value = apiRows(runCatching { Api.get("get_system_users.php?page=1&size=40") }.getOrDefault(""))
        .filter { staffResolveRole(it.optString("role")) == "driver" }
}
