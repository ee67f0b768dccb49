/*
 * Sets the shared step state back to "menu" whenever it is invoked.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class ShowMenuAfterTruckAction(
    private val step: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        step.value = "menu"
    }
}
