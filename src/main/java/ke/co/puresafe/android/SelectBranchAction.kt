/*
 * Callback for choosing a branch from a list. It copies the given id and the JSON row's name and
 * coordinates into the shared branch states, so later edits or requests start from that branch.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class SelectBranchAction(
    private val id: String,
    private val row: JSONObject,
    private val branchId: MutableState<String>,
    private val branchName: MutableState<String>,
    private val branchLat: MutableState<String>,
    private val branchLng: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        branchId.value = id
        branchName.value = row.optString("name")
        // opt gives null for a missing key, and orEmpty turns that into an empty string. A numeric
        // value such as 1.25 becomes the text "1.25".
        branchLat.value = row.opt("latitude")?.toString().orEmpty()
        branchLng.value = row.opt("longitude")?.toString().orEmpty()
    }
}
