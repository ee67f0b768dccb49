package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class SubmitLauncher(
    private val gate: Gate,
    private val job: Job,
    private val valuesState: MutableState<Map<String, String>>,
) : () -> Unit {
    /**
     * Submission runs through gate.run. The reply message becomes the output.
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
