/*
 * Click handler that sets the shared step state back to "menu" when called.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class AccountsRegistrationBackToMenu6(private val step: MutableState<String>) : () -> Unit {
    override fun invoke() {
        step.value = "menu"
    }
}
