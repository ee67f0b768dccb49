/*
 * Posts the branch name and coordinates to register_branch.php and returns the String that
 * Api.post gives back.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class RegisterBranchRequest(
    private val branchName: MutableState<String>,
    private val branchLat: MutableState<String>,
    private val branchLng: MutableState<String>
) : () -> String {
    /**
     * Values are read only when this runs, so the latest typed text is sent, unparsed and
     * unchecked.
     */
    override fun invoke() = Api.post(
        "register_branch.php",
        mapOf(
            "name" to branchName.value,
            "latitude" to branchLat.value,
            "longitude" to branchLng.value
        )
    )
}
