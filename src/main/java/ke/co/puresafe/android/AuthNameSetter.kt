/*
 * Passes name edits to setAuthName with the held state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class AuthNameSetter(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        setAuthName(name, value)
    }
}
