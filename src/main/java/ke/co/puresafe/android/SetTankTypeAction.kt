/*
 * Writes each new tank type text, unchecked, into the tankType state holder.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class SetTankTypeAction(
    private val tankType: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        tankType.value = value
    }
}
