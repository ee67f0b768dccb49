/*
 * Each time it is invoked, it writes its captured id into the shared clientId state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class AccountsRegistrationSetClientId(private val id: String, private val clientId: MutableState<String>) : () -> Unit {
    override fun invoke() {
        clientId.value = id
    }
}
