/*
 * Passes the first job in jobs titled "Update location" to openStaffJob along with the gate.
 */
package ke.co.puresafe.android

internal class OpenUpdateLocationJobAction(
    private val gate: Gate
) : () -> Unit {
    override fun invoke() {
        openStaffJob(gate, jobs.first { job -> job.title == "Update location" })
    }
}
