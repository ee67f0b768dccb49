/*
 * Hands a new UpdateBranchRequest holding the branch id, name, latitude and longitude states to
 * the gate when invoked.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class UpdateBranchAction(
    private val gate: Gate,
    private val branchId: MutableState<String>,
    private val branchName: MutableState<String>,
    private val branchLat: MutableState<String>,
    private val branchLng: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The states go in unread; their values are taken only when the request runs.
        gate.run(UpdateBranchRequest(branchId, branchName, branchLat, branchLng))
    }
}
