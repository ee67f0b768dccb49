/*
 * Callback that gives gate.run a new JobRequest built from the current job and values.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class JobRunner(
    private val gate: Gate,
    private val job: Job,
    private val values: MutableState<Map<String, String>>,
) : () -> Unit {
    override fun invoke() {
        gate.run(JobRequest(job, values, gate))
    }
}
