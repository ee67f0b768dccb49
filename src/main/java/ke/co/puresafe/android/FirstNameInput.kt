/*
 * Text-change callback that copies typed text into the shared first-name state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class FirstNameInput(private val firstName: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        firstName.value = text
    }
}
