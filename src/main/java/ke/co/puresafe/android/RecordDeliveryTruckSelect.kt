package ke.co.puresafe.android

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

private class RecordDeliveryTruckSelect(
    private val id: String,
    private val row: JSONObject,
    private val truckIdDelegate: MutableState<String>,
    private val meterOpenDelegate: MutableState<String>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        truckIdDelegate.value = id
        // The opening meter starts from the truck's last closing reading, or "0" if none.
        val lc = row.opt("last_meter_close")
        val prefill =
            lc?.toString()?.takeIf { it.isNotBlank() && it != "null" } ?: ""
        meterOpenDelegate.value = prefill.ifBlank { "0" }
    }
}
