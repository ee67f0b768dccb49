/*
 * Writes each new truck name text, unchecked, into the truckName state holder.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class SetTruckNameAction(
    private val truckName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        truckName.value = value
    }
}
