/*
 * Request that posts the selected shop id and the new unit price to update_unit_price.php and
 * returns the response text.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class BulkPriceSubmit(
    private val shopIdState: MutableState<String>,
    private val newPriceState: MutableState<String>
) : () -> String {
    /**
     * The price is trimmed, so surrounding spaces typed in the field are not sent.
     */
    override fun invoke() = Api.post("update_unit_price.php", mapOf(
        "shop" to bulkShopId(shopIdState),
        "unit_price" to bulkNewPrice(newPriceState).trim()
    ))
}
