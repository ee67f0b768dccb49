/*
 * Invoking it puts the shared step state back to "menu" every time.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class ReturnToMenuB(
    private val step: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        step.value = "menu"
    }
}
