/*
 * Passes password edits to setAuthPassword with the held state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class AuthPasswordSetter(private val password: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        setAuthPassword(password, value)
    }
}
