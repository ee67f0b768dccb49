/*
 * Callback that stores the chosen office driver id in its shared state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class SetOfficeDriverAction(
    private val officeDriverId: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        officeDriverId.value = id
    }
}
