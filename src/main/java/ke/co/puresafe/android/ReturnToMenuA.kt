/*
 * Each call sets the shared step state to "menu", returning to the menu.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class ReturnToMenuA(
    private val step: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        step.value = "menu"
    }
}
