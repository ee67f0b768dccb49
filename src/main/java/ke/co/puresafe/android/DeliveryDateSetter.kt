/*
 * Writes each received string into the shared form map under delivery_date, replacing the earlier
 * value.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.snapshots.SnapshotStateMap

class DeliveryDateSetter(
    private val fields: SnapshotStateMap<String, String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        fields["delivery_date"] = it
    }
}
