/*
 * Text-change callback that copies typed text into the shared branch latitude state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class BranchLatInput(private val branchLat: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        branchLat.value = text
    }
}
