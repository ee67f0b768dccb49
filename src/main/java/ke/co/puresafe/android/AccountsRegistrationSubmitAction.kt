/*
 * Builds a fresh AccountsRegistrationSubmit over the three shared states and hands it to gate.run.
 * The handler itself returns nothing.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class AccountsRegistrationSubmitAction(private val gate: Gate, private val firstName: MutableState<String>, private val lastName: MutableState<String>, private val contact: MutableState<String>) : () -> Unit {
    override fun invoke() {
        gate.run(AccountsRegistrationSubmit(firstName, lastName, contact))
    }
}
