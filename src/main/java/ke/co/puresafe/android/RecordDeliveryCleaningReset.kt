/*
 * Switches the delivery form to the cleaning shop type and clears every shop-specific choice.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class RecordDeliveryCleaningReset(
    private val shopTypeDelegate: MutableState<String>,
    private val shopIdDelegate: MutableState<String>,
    private val clientIdDelegate: MutableState<String>,
    private val unitPriceDelegate: MutableState<Double>,
    private val accountLineDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        shopTypeDelegate.value = "cleaning"
        shopIdDelegate.value = ""
        clientIdDelegate.value = ""
        // The price goes back to zero instead of keeping the previous shop's price, because no
        // shop is selected.
        unitPriceDelegate.value = 0.0
        accountLineDelegate.value = ""
    }
}
