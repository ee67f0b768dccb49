/*
 * Sends the five tank form fields on by handing a new RegisterTankRequest to the gate each time it
 * is invoked.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class RegisterTankAction(
    private val gate: Gate,
    private val tankCode: MutableState<String>,
    private val tankName: MutableState<String>,
    private val tankCapacity: MutableState<String>,
    private val tankHeight: MutableState<String>,
    private val tankType: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The request keeps the state holders themselves, so their values are read only when the
        // gate calls it.
        gate.run(RegisterTankRequest(tankCode, tankName, tankCapacity, tankHeight, tankType))
    }
}
