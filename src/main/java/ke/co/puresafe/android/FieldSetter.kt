/*
 * Two form-input callbacks: FieldSetter stores each value under the key fixed at construction in a
 * snapshot map, while FormFieldSetter passes both key and value to setField with the whole-map
 * state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.MutableState

class FieldSetter(
    private val fields: SnapshotStateMap<String, String>,
    private val key: String,
) : (String) -> Unit {
    override fun invoke(it: String) {
        fields[key] = it
    }
}

internal class FormFieldSetter(
    private val valuesState: MutableState<Map<String, String>>,
) : (String, String) -> Unit {
    override fun invoke(key: String, value: String) {
        setField(valuesState, key, value)
    }
}
