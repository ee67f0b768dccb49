/*
 * Callback that stores each edited billed quantity text into the shared state unchanged.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class RecordDeliveryBilledQtyChange(
    private val billedQtyDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        billedQtyDelegate.value = it
    }
}
