/*
 * Each call switches the shared step to "register" and clears the gate's output.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class ShowRegisterStep(
    private val gate: Gate,
    private val step: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        step.value = "register"
        gate.setOutput("")
    }
}
