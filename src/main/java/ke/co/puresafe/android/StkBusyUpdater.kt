/*
 * Callback that writes each busy flag it receives into its state through setStkBusy.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class StkBusyUpdater(
    private val stkBusyState: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(busy: Boolean) = setStkBusy(stkBusyState, busy)
}
