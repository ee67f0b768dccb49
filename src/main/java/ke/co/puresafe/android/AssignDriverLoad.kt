/*
 * Sends the selected driver, truck and trimmed litres to the load-assignment endpoint, then
 * records success in loadSaved and any error text in loadError.
 */
package ke.co.puresafe.android

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class AssignDriverLoad(
    private val driverId: MutableState<String>,
    private val truckId: MutableState<String>,
    private val assignLitres: MutableState<String>,
    private val loadSaved: MutableState<Boolean>,
    private val loadError: MutableState<String>,
) : () -> String {
    override fun invoke(): String {
        val raw = Api.post("logistics_assign_driver_load.php", mapOf(
            "driver_id" to driverId.value,
            "truck_id" to truckId.value,
            "load_litres" to assignLitres.value.trim()
        ))
        // Only a JSON reply whose status is "success" counts, and a reply that cannot be parsed is
        // treated as a failure instead of throwing.
        val ok = runCatching { JSONObject(raw.trim()).optString("status") == "success" }.getOrDefault(false)
        // UI state is updated on the main thread.
        Handler(Looper.getMainLooper()).post { loadSaved.value = ok; loadError.value = if (ok) "" else friendlyApiMessage(raw) }
        return ""
    }
}
