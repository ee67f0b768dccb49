/*
 * Callback that copies each edited delivery date text into the shared state as typed.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class RecordDeliveryDateChange(
    private val deliveryDateDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        deliveryDateDelegate.value = it
    }
}
