/*
 * Callback that stores each edited closing meter text into the shared state unchanged.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class RecordDeliveryMeterCloseChange(
    private val meterCloseDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        meterCloseDelegate.value = it
    }
}
