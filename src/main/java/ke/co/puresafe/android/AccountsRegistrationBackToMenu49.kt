/*
 * Click handler that sets the shared step state back to "menu".
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class AccountsRegistrationBackToMenu49(private val step: MutableState<String>) : () -> Unit {
    override fun invoke() {
        step.value = "menu"
    }
}
