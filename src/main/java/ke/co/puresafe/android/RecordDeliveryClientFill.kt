/*
 * Applies a chosen client row to the delivery form: it stores the shop and client ids, writes a
 * summary line, then requests that shop's unit price.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class RecordDeliveryClientFill(
    private val id: String,
    private val client: String,
    private val row: JSONObject,
    private val shopIdDelegate: MutableState<String>,
    private val clientIdDelegate: MutableState<String>,
    private val accountLineDelegate: MutableState<String>,
    private val gate: Gate,
    private val unitPriceDelegate: MutableState<Double>,
) : () -> Unit {
    override fun invoke() {
        shopIdDelegate.value = id
        clientIdDelegate.value = client
        val name = row.optString("client_name").trim()
        val loc = row.optString("location_name").trim()
        val code = row.optString("code").trim().uppercase()
        // Blank parts are dropped, so a row with no client name, location "East" and code "ab1"
        // yields "Delivery area: East · Paybill account: AB1".
        accountLineDelegate.value =
            listOfNotNull(
                name.takeIf { it.isNotBlank() }?.let { "Client: $it" },
                loc.takeIf { it.isNotBlank() }?.let { "Delivery area: $it" },
                code.takeIf { it.isNotBlank() }?.let { "Paybill account: $it" },
            ).joinToString(" · ")
        // The price lookup is keyed by the shop id just stored, not the client id.
        fetchRecordUnitPrice(gate, unitPriceDelegate, id)
    }
}
