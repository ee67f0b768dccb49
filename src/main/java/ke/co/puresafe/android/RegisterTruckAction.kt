/*
 * Hands a new RegisterTruckRequest built from the truck name state to the gate when invoked.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class RegisterTruckAction(
    private val gate: Gate,
    private val truckName: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        gate.run(RegisterTruckRequest(truckName))
    }
}
