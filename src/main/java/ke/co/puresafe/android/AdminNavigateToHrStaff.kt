/*
 * Switches the gate route to "hrstaff" and then clears the gate's output text.
 */
package ke.co.puresafe.android

class AdminNavigateToHrStaff(private val gate: Gate) : () -> Unit {
    override fun invoke() {
        gate.route = "hrstaff"
        gate.output = ""
    }
}
