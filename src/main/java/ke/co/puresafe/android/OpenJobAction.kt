package ke.co.puresafe.android

/**
 * Job may be null; then nothing opens.
 */
internal class OpenJobAction(
    private val gate: Gate,
    private val job: Job?,
) : () -> Unit {
    override fun invoke() {
        job?.let { openStaffJob(gate, it) }
    }
}
