/*
 * Writes each new tank code text, unchecked, into the tankCode state holder.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class SetTankCodeAction(
    private val tankCode: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        tankCode.value = value
    }
}
