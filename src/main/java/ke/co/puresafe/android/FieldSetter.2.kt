package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class FieldSetter(
    private val valuesState: MutableState<Map<String, String>>,
) : (String, String) -> Unit {
    /**
     * Generic setter for any key, used where no fixed-key setter exists.
     */
    override fun invoke(key: String, value: String) {
        setField(valuesState, key, value)
    }
}
