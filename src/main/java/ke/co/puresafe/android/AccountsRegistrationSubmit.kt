/*
 * Posts first name, last name and contact to register_client.php and returns the response string.
 * The states are read when it is invoked, so later edits are included.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class AccountsRegistrationSubmit(private val firstName: MutableState<String>, private val lastName: MutableState<String>, private val contact: MutableState<String>) : () -> String {
    override fun invoke(): String {
        return Api.post("register_client.php", mapOf("first_name" to firstName.value, "last_name" to lastName.value, "contact" to contact.value))
    }
}
