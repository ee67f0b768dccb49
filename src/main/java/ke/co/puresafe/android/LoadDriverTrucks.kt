package ke.co.puresafe.android

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun loadDriverTrucks(driverId: MutableState<String>): Triple<List<JSONObject>, String, Pair<String, List<String>>> {
    // A request failure becomes its message as the reply, so it is shown rather than crashing.
    val raw = runCatching { Api.postRaw("logistics_driver_trucks.php", mapOf("driver_id" to driverId.value)) }.getOrElse { it.message ?: "Could not reach the admin API." }
    val root = runCatching { JSONObject(raw.trim()) }.getOrNull()
    val status = root?.optString("status").orEmpty()
    val arr = root?.optJSONArray("driver_trucks") ?: JSONArray()
    val trucks = buildList {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i)
            if (o != null) add(o)
        }
    }
    // An API error, or a reply that is not JSON (a failed request or server error), takes
    // precedence over the empty-list message. Otherwise it would read as "no trucks".
    val msg = when {
        status == "error" || root == null -> friendlyApiMessage(raw)
        trucks.isEmpty() -> "No trucks available. Register trucks under Accounts."
        else -> ""
    }
    // Trucks without a usable id are left out of the selectable ids.
    val ids = trucks.map { it.opt("id")?.toString().orEmpty() }.filter { it.isNotBlank() }
    // Preselect the truck only when the driver has exactly one.
    val autoTruck = ids.singleOrNull().orEmpty()
    return Triple(trucks, msg, autoTruck to ids)
}
