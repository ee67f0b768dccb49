/*
 * Runs a job inside gate.run: the sales and verify methods call their own functions, and any other
 * method sends a GET to job.path.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class JobRunAction(
    private val gate: Gate,
    private val job: Job,
    private val values: MutableState<Map<String, String>>,
) : () -> Unit {
    override fun invoke() {
        gate.run {
            if (job.method == "sales") {
                salesReport()
            } else if (job.method == "verify") {
                // A missing portal entry passes an empty string.
                verifyStatements(values.value["portal"].orEmpty())
            } else {
                Api.get(job.path)
            }
        }
    }
}
