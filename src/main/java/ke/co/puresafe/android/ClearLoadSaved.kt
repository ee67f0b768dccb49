/*
 * Resets loadSaved to false, clearing the result of the last assignment.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class ClearLoadSaved(
    private val loadSaved: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { loadSaved.value = false }
}
