/*
 * Callback that returns the shared screen step to "menu".
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class BackToMenuAction3(
    private val step: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        step.value = "menu"
    }
}
