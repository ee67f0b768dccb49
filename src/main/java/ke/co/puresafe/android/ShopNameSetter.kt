/*
 * Writes each received string into the form map under shop_name.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.snapshots.SnapshotStateMap

class ShopNameSetter(
    private val fields: SnapshotStateMap<String, String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        fields["shop_name"] = it
    }
}
