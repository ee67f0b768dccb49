/*
 * Selection action for a shop row. It first stores the row's id as the chosen bulk shop, then asks
 * loadBulkPrice to fill the current-price and new-price states for that same id.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class BulkPriceSelectAction(
    private val id: String,
    private val shopIdState: MutableState<String>,
    private val gate: Gate,
    private val currentPriceState: MutableState<String>,
    private val newPriceState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setBulkShopId(shopIdState, id)
        loadBulkPrice(gate, currentPriceState, newPriceState, id)
    }
}
