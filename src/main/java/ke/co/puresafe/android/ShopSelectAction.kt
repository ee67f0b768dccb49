/*
 * Marks one shop as selected and copies its name and location into the form fields.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject

class ShopSelectAction(
    private val id: String,
    private val fields: SnapshotStateMap<String, String>,
    private val row: JSONObject,
    private val selectedShopId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedShopId.value = id
        // optString returns an empty string when name is missing, so shop_name is cleared.
        fields["shop_name"] = row.optString("name")
        // location changes only for a non-blank location_name; otherwise the earlier value stays.
        row.optString("location_name").takeIf(String::isNotBlank)?.let { fields["location"] = it }
    }
}
