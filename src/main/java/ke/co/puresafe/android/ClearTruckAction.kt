/*
 * A no-argument callback that blanks the "truck" field in the shared values map.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class ClearTruckAction(
    private val values: MutableState<Map<String, String>>,
) : () -> Unit {
    override fun invoke() {
        setField(values, "truck", "")
    }
}
