/*
 * Update-form callback that writes each new email value into the shared state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class UpdateFormEmailChanged(private val email: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(it: String) {
        email.value = it
    }
}
