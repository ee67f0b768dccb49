/*
 * Amount-change callback that stores the edited text in local state and also passes the same
 * untrimmed text to the gate's pay amount.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class StkAmountUpdater(
    private val gate: Gate,
    private val amountState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        setStkAmount(amountState, it)
        gate.setPayAmount(it)
    }
}
