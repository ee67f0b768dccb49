/*
 * Sends a delivery record to the server using the form's current truck, date, closing meter and
 * price, and returns the response text.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class RecordDeliverySubmit(
    private val shopPost: String,
    private val clientPost: String,
    private val qty: String,
    private val truckIdDelegate: MutableState<String>,
    private val deliveryDateDelegate: MutableState<String>,
    private val meterCloseDelegate: MutableState<String>,
    private val unitPriceDelegate: MutableState<Double>,
) : () -> String {
    /**
     * The order is fixed to "0" and the opening meter is sent empty; shop, client and quantity are
     * fixed when the object is built, while state values are read at each call.
     */
    override fun invoke(): String =
        Api.post(
            "record_delivery.php",
            mapOf(
                "truck" to truckIdDelegate.value,
                "shop" to shopPost,
                "order" to "0",
                "client" to clientPost,
                "date" to deliveryDateDelegate.value,
                "meter_open" to "",
                "meter_close" to meterCloseDelegate.value,
                "billed_qty" to qty,
                "unit_price" to unitPriceDelegate.value.toString(),
            ),
        )
}
