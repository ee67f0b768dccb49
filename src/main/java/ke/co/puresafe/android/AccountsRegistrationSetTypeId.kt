/*
 * Each time it is invoked, it writes its captured id into the shared typeId state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class AccountsRegistrationSetTypeId(private val id: String, private val typeId: MutableState<String>) : () -> Unit {
    override fun invoke() {
        typeId.value = id
    }
}
