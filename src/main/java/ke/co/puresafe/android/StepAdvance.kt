/*
 * Sets the step state to the fixed next value, then clears the gate's output message.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class StepAdvance(
    private val next: String,
    private val gate: Gate,
    private val step: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        step.value = next
        gate.setOutput("")
    }
}
