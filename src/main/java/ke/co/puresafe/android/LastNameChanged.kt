/*
 * Text-field callback that writes each new last-name value into the shared state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class LastNameChanged(private val lastName: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(it: String) {
        lastName.value = it
    }
}
