/*
 * Writes each new tank name text, unchecked, into the tankName state holder.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class SetTankNameAction(
    private val tankName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        tankName.value = value
    }
}
