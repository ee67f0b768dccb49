/*
 * Sets the shared step to restrict_pick and clears gate.output in the same call.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class RestrictPickAndClear(
    private val gate: Gate,
    private val step: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        step.value = "restrict_pick"; gate.output = ""
    }
}
