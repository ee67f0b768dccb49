/*
 * Writes each new height text, unparsed and unchecked, into the tankHeight state holder.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class SetTankHeightAction(
    private val tankHeight: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        tankHeight.value = value
    }
}
