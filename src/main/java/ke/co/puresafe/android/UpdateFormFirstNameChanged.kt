/*
 * Update-form callback that writes each new first-name value into the shared state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class UpdateFormFirstNameChanged(private val firstName: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(it: String) {
        firstName.value = it
    }
}
