package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class SubmitLauncher(
    private val gate: Gate,
    private val job: Job,
    private val valuesState: MutableState<Map<String, String>>,
) : () -> Unit {
    /**
     * Submission runs through gate.run. Results appear via gate.setOutput, not a return value.
     */
    override fun invoke() {
        gate.run(
            SubmitAction(
                job,
                gate,
                valuesState,
            ),
        )
    }
}
