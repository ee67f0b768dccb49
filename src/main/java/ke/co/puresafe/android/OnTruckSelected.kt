/*
 * Selecting a truck stores its id and resets loadSaved, so an earlier save no longer applies.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class OnTruckSelected(
    private val truckId: MutableState<String>,
    private val loadSaved: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(it: String) { truckId.value = it; loadSaved.value = false }
}
