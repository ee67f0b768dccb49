/*
 * Checks a delivery form and, only if all checks pass, hands a RecordDeliverySubmit to the gate.
 * Shop type decides which shop id, client id and billed quantity are sent.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class RecordDeliveryAction(
    private val litres: Double,
    private val billableQty: Double,
    private val gate: Gate,
    private val truckIdState: MutableState<String>,
    private val deliveryDateState: MutableState<String>,
    private val meterCloseState: MutableState<String>,
    private val shopTypeState: MutableState<String>,
    private val shopIdState: MutableState<String>,
    private val unitPriceState: MutableState<Double>,
    private val clientIdState: MutableState<String>,
    private val billedQtyState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Only the first failing check is reported. For example, 12000 litres with a blank date
        // reports the date, not the 11,000 L limit. For external shops, the shop, the unit price
        // and the billable quantity are checked only after every other check passes.
        val error = if (recordTruckId(truckIdState).isBlank()) "Select a truck."
            else if (recordDeliveryDate(deliveryDateState).isBlank()) "Enter the delivery date."
            else if (recordMeterClose(meterCloseState).isBlank()) "Enter the closing metre."
            else if (litres < 0) "Litres delivered cannot be negative."
            else if (litres == 0.0) "Litres delivered cannot be zero."
            else if (litres > 11000.0) "Litres delivered cannot be more than 11,000 L."
            else if (recordShopType(shopTypeState) == "external" && recordShopId(shopIdState).isBlank()) "Select a shop."
            else if (recordShopType(shopTypeState) == "external" && recordUnitPrice(unitPriceState) == 0.0) "Client has no set unit price."
            else if (recordShopType(shopTypeState) == "external" && billableQty == 0.0) "Billable quantity cannot be zero."
            else null
        if (error != null) {
            // The message goes to the gate's output, and returning here skips the submit.
            gate.setOutput(error)
            return
        }
        // Cleaning deliveries send "0" for both the shop id and the client id; every other type
        // sends the selected ids.
        val shopId = if (recordShopType(shopTypeState) == "cleaning") "0" else recordShopId(shopIdState)
        val clientId = if (recordShopType(shopTypeState) != "cleaning") recordClientId(clientIdState) else "0"
        // Only external deliveries bill the entered quantity; other types bill the litres figure,
        // so 500.0 litres sends "500.0".
        val billedQty = if (recordShopType(shopTypeState) == "external") recordBilledQty(billedQtyState) else litres.toString()
        gate.run(RecordDeliverySubmit(
            shopId, clientId, billedQty,
            truckIdState, deliveryDateState, meterCloseState,
            unitPriceState
        ))
    }
}
