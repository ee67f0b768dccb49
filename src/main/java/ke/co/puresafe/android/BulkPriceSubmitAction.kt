/*
 * Button action that builds a BulkPriceSubmit from the current shop and price states and hands it
 * to the gate to run.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class BulkPriceSubmitAction(
    private val gate: Gate,
    private val shopIdState: MutableState<String>,
    private val newPriceState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        gate.run(BulkPriceSubmit(shopIdState, newPriceState))
    }
}
