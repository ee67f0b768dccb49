/*
 * Writes each new contact value into the contact state, replacing the previous text.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class SetContactAction(
    private val contact: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        contact.value = value
    }
}
