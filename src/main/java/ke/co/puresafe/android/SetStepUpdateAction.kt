/*
 * Sets the shared step state to "update" each time it is invoked.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class SetStepUpdateAction(
    private val step: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        step.value = "update"
    }
}
