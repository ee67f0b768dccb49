package ke.co.puresafe.android

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

/** Driver id from the gate, falling back to the login user id when blank or "0". */
fun Gate.driverUserId(): String {
    val id = userId
    return if (id.isNullOrBlank() || id == "0") loginUserId else id
}

fun staffRoleDisplay(role: String): String =
    when (staffResolveRole(role)) {
        "driver" -> "Driver"
        "admin" -> "Admin"
        else -> staffResolveRole(role).replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase() else c.toString() }
            .ifBlank { "Staff" }
    }

/** Staff snapshot from the last driver board load. */
fun fieldStaffProfile(gate: Gate): JSONObject? =
    try {
        // A blank or malformed board gives null.
        JSONObject(gate.driverBoardJson.trim()).optJSONObject("profile")
    } catch (_: Throwable) { null }

fun Gate.driverApiPost(path: String, fields: Map<String, String>, onDone: (Boolean) -> Unit = {}) {
    busy = true
    Thread {
        // Network failures become an error JSON body, so the message and status checks below
        // handle them like a server reply.
        val raw = try { Api.postRaw(path, fields) } catch (e: Exception) {
            JSONObject().put("status", "error").put("message", e.message ?: "Could not reach the server.").toString()
        }
        val msg = friendlyApiMessage(raw)
        // A body that isn't JSON counts as failure.
        val ok = try {
            JSONObject(raw.trim()).optString("status") == "success"
        } catch (_: Throwable) { false }
        // Gate state changes on the main thread, and busy is cleared before onDone runs.
        Handler(Looper.getMainLooper()).post {
            output = msg
            busy = false
            onDone(ok)
        }
    }.start()
}

fun Gate.loadDriverBoard() {
    loadDriverBoardFor(driverUserId())
}

fun Gate.loadDriverBoardFor(driverId: String) {
    // A blank id sends no request and leaves driverBoardJson unchanged.
    if (driverId.isBlank()) return
    Thread {
        val raw = try {
            Api.postRaw("driver_trip_board.php", mapOf("driver_id" to driverId))
        } catch (e: Exception) {
            JSONObject().put("status", "error").put("message", e.message ?: "Network error").toString()
        }
        Handler(Looper.getMainLooper()).post { driverBoardJson = raw }
    }.start()
}

/**
 * An empty delivery_history falls back to recent_deliveries.
 */
fun driverHistoryRows(board: JSONObject?): JSONArray =
    board?.optJSONArray("delivery_history")?.takeIf { it.length() > 0 }
        ?: board?.optJSONArray("recent_deliveries")
        ?: JSONArray()

fun driverTruckRows(board: JSONObject?): List<JSONObject> {
    val arr = board?.optJSONArray("driver_trucks") ?: return emptyList()
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
}

fun driverTruckLabel(row: JSONObject): String {
    val id = row.opt("id")?.toString().orEmpty()
    return row.optString("label").ifBlank { row.optString("reg_number").ifBlank { "Truck $id" } }
}

private fun assignedLoadForTruck(board: JSONObject?, truckId: String): JSONObject? {
    if (truckId.isBlank()) return null
    val arr = board?.optJSONArray("assigned_loads") ?: return null
    for (i in 0 until arr.length()) {
        val ld = arr.optJSONObject(i) ?: continue
        // Ids are compared as strings, so 7 and "7" match. The first matching load wins.
        if (ld.opt("truck_id")?.toString() == truckId) return ld
    }
    return null
}
