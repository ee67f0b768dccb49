/*
 * Opens the job titled "Staff users"; first throws NoSuchElementException if no job matches.
 */
package ke.co.puresafe.android

internal class OpenStaffJobAction(private val gate: Gate) : () -> Unit {
    override fun invoke() {
        openStaffJob(gate, jobs.first { it.title == "Staff users" })
    }
}
