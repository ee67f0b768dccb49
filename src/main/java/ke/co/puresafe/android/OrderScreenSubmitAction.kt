/*
 * Builds an order request from the form fields and runs it through the gate when invoked, as a
 * no-argument callback.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject

internal class OrderScreenSubmitAction(
    private val fields: SnapshotStateMap<String, String>,
    private val gate: Gate,
    private val selectedShopIdDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Form fields go in first, so a field named user_id is overwritten by the gate's value.
        val json = JSONObject(fields.toMap()).put("user_id", gate.userId)
        if (selectedShopIdDelegate.value.isNotBlank()) {
            json.put("shop_id", selectedShopIdDelegate.value)
        }
        if (gate.clientLat.isNotBlank()) json.put("latitude", gate.clientLat)
        if (gate.clientLng.isNotBlank()) json.put("longitude", gate.clientLng)
        gate.run(OrderSubmit(json))
    }
}
