/*
 * Text-change callback that writes each edited value into the bulk new-price state through
 * setBulkNewPrice.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class BulkNewPriceUpdater(
    private val newPriceState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) = setBulkNewPrice(newPriceState, it)
}
