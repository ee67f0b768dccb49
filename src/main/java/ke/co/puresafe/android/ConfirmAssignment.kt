/*
 * Hands a new AssignDriverLoad, built from the shared form states, to gate.run; the state values
 * are read only when that task is invoked, not here.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class ConfirmAssignment(
    private val gate: Gate,
    private val driverId: MutableState<String>,
    private val truckId: MutableState<String>,
    private val assignLitres: MutableState<String>,
    private val loadSaved: MutableState<Boolean>,
    private val loadError: MutableState<String>,
) : () -> Unit {
    override fun invoke() { gate.run(AssignDriverLoad(driverId, truckId, assignLitres, loadSaved, loadError)) }
}
