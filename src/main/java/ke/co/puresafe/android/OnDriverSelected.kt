/*
 * Selecting a driver stores its id and clears truckId and loadSaved, so no truck or saved state
 * carries over from another driver.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class OnDriverSelected(
    private val driverId: MutableState<String>,
    private val truckId: MutableState<String>,
    private val loadSaved: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(it: String) { driverId.value = it; truckId.value = ""; loadSaved.value = false }
}
