/*
 * Text-change callback that copies typed text into the shared branch longitude state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class BranchLngInput2(private val branchLng: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        branchLng.value = text
    }
}
