/*
 * Calls openJobTitle with the gate and the fixed title "Staff users".
 */
package ke.co.puresafe.android

class AdminOpenStaffUsers(private val gate: Gate) : () -> Unit {
    override fun invoke() {
        openJobTitle(gate, "Staff users")
    }
}
