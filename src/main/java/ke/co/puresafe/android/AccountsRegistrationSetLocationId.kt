/*
 * Each time it is invoked, it writes its captured id into the shared locationId state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class AccountsRegistrationSetLocationId(private val id: String, private val locationId: MutableState<String>) : () -> Unit {
    override fun invoke() {
        locationId.value = id
    }
}
