package ke.co.puresafe.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class RecordDeliveryTruckSelect(
    private val id: String,
    private val row: JSONObject,
    private val truckIdDelegate: MutableState<String>,
    private val meterOpenDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        truckIdDelegate.value = id
        // The opening meter starts from the truck's last closing reading, or "0" if none.
        val lc = row.opt("last_meter_close")
        val prefill =
            lc?.toString()?.takeIf { it.isNotBlank() && it != "null" } ?: ""
        meterOpenDelegate.value = prefill.ifBlank { "0" }
    }
}
