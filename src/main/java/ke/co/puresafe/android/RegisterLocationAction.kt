/*
 * Click callback that passes a RegisterLocationRequest built on the shared location-name state to
 * the gate.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class RegisterLocationAction(
    private val gate: Gate,
    private val locationName: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        gate.run(RegisterLocationRequest(locationName))
    }
}
