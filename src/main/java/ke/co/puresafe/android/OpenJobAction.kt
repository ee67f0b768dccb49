package ke.co.puresafe.android

/**
 * Job may be null and is handed to openStaffJob unchanged.
 */
internal class OpenJobAction(
    private val gate: Gate,
    private val job: Job?,
) : () -> Unit {
    override fun invoke() = openStaffJob(gate, job)
}
