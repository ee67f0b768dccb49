/*
 * Passes the first job titled "Update tank" to openStaffJob with the gate.
 */
package ke.co.puresafe.android

internal class OpenUpdateTankJobAction(
    private val gate: Gate
) : () -> Unit {
    override fun invoke() {
        openStaffJob(gate, jobs.first { job -> job.title == "Update tank" })
    }
}
