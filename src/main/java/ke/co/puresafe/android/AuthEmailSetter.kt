/*
 * Passes email edits to setAuthEmail with the held state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class AuthEmailSetter(private val email: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        setAuthEmail(email, value)
    }
}
