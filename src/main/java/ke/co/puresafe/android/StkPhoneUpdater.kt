/*
 * Phone-change callback that stores each edited phone text in its state through setStkPhone.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class StkPhoneUpdater(
    private val phoneState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) = setStkPhone(phoneState, it)
}
