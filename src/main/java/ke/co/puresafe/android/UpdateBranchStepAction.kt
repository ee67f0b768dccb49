/*
 * Moves the shared step to "update_branch", then sets the gate's output to an empty string.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class UpdateBranchStepAction(
    private val gate: Gate,
    private val step: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        step.value = "update_branch"
        gate.setOutput("")
    }
}
