/*
 * Writes each string it receives into the held mutable state, replacing the previous value.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class OfficeDriverIdUpdater(
    private val officeDriverIdDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        officeDriverIdDelegate.value = it
    }
}
