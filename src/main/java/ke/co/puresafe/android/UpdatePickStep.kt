/*
 * Sets the shared step to update_pick and leaves gate.output unchanged.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class UpdatePickStep(private val step: MutableState<String>) :
    () -> Unit {
    override fun invoke() {
        step.value = "update_pick"
    }
}
