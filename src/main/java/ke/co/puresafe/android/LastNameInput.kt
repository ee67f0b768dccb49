/*
 * Text-change callback that copies typed text into the shared last-name state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class LastNameInput(private val lastName: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        lastName.value = text
    }
}
