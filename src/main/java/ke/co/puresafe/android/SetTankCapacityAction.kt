/*
 * Writes each new capacity text, unparsed and unchecked, into the tankCapacity state holder.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class SetTankCapacityAction(
    private val tankCapacity: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        tankCapacity.value = value
    }
}
