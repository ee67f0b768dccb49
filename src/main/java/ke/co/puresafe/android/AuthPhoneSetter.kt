/*
 * Passes phone edits to setAuthPhone with the held state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class AuthPhoneSetter(private val phone: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        setAuthPhone(phone, value)
    }
}
