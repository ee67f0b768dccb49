/*
 * Text-change callback that copies typed text into the shared branch name state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class BranchNameInput(private val branchName: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        branchName.value = text
    }
}
