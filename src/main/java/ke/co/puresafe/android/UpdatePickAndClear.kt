/*
 * Sets the shared step to update_pick and clears gate.output in the same call.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class UpdatePickAndClear(
    private val gate: Gate,
    private val step: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        step.value = "update_pick"; gate.output = ""
    }
}
