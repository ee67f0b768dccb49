/*
 * Passes the first job titled "Update shop" to openStaffJob with the gate.
 */
package ke.co.puresafe.android

internal class OpenUpdateShopJobAction(
    private val gate: Gate
) : () -> Unit {
    override fun invoke() {
        openStaffJob(gate, jobs.first { job -> job.title == "Update shop" })
    }
}
