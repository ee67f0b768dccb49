package ke.co.puresafe.android

import androidx.compose.runtime.snapshots.SnapshotStateMap

class FieldSetter(
    private val fields: SnapshotStateMap<String, String>,
    private val key: String,
) : (String) -> Unit {
    /**
     * Writes to the key fixed at construction, replacing any existing value.
     */
    override fun invoke(it: String) {
        fields[key] = it
    }
}
