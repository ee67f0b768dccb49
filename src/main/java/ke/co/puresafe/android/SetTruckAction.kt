/*
 * Sets the "truck" field to the id captured when this action was built.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class SetTruckAction(
    private val id: String,
    private val values: MutableState<Map<String, String>>,
) : () -> Unit {
    override fun invoke() {
        setField(values, "truck", id)
    }
}
