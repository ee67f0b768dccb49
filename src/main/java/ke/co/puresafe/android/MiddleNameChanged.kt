/*
 * Text-field callback that writes each new middle-name value into the shared state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class MiddleNameChanged(private val middleName: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(it: String) {
        middleName.value = it
    }
}
