/*
 * Runs VerifyPortalNoteAction through gate.run, so the form's portal value is checked and the
 * result lands in noteState.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class VerifyPortalAction(
    private val gate: Gate,
    private val valuesState: MutableState<Map<String, String>>,
    private val noteState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        gate.run(
            VerifyPortalNoteAction(
                valuesState,
                noteState,
            ),
        )
    }
}
