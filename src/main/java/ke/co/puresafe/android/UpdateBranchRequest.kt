/*
 * Posts the current branch id, name, latitude and longitude to update_branch.php and returns the
 * reply string from Api.post.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class UpdateBranchRequest(
    private val branchId: MutableState<String>,
    private val branchName: MutableState<String>,
    private val branchLat: MutableState<String>,
    private val branchLng: MutableState<String>
) : () -> String {
    override fun invoke(): String {
        // Latitude and longitude travel as the raw typed strings, not as parsed numbers.
        return Api.post("update_branch.php", mapOf("branch_id" to branchId.value, "name" to branchName.value, "latitude" to branchLat.value, "longitude" to branchLng.value))
    }
}
