package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class TruckIdFieldSetter(
    private val valuesState: MutableState<Map<String, String>>,
) : (String) -> Unit {
    /**
     * Writes the value under the "truck_id" key of the shared form map.
     */
    override fun invoke(value: String) {
        setField(valuesState, "truck_id", value)
    }
}
