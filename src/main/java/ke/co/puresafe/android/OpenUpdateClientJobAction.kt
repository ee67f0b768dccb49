package ke.co.puresafe.android

/**
 * Title match is exact and case-sensitive; the first matching job wins.
 */
internal class OpenUpdateClientJobAction(
    private val gate: Gate
) : () -> Unit {
    override fun invoke() {
        // Throws NoSuchElementException when no job has this title
        openStaffJob(gate, jobs.first { job -> job.title == "Update client" })
    }
}
