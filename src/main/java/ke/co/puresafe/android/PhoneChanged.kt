/*
 * Text-field callback that writes each new phone value into the shared state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class PhoneChanged(private val phone: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(it: String) {
        phone.value = it
    }
}
