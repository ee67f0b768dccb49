/*
 * Click callback that wraps the three shared branch field states in a RegisterBranchRequest and
 * passes it to the gate to run.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class RegisterBranchAction(
    private val gate: Gate,
    private val branchName: MutableState<String>,
    private val branchLat: MutableState<String>,
    private val branchLng: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // A new request is built on each click, and it keeps the state objects rather than their
        // text.
        gate.run(RegisterBranchRequest(branchName, branchLat, branchLng))
    }
}
