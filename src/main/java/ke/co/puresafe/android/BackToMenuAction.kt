/*
 * Callback that switches the shared screen step back to "menu".
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class BackToMenuAction(
    private val step: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        step.value = "menu"
    }
}
