/*
 * Calls openJobTitle with the gate and the fixed title "Create staff user".
 */
package ke.co.puresafe.android

class AdminOpenCreateStaffUser(private val gate: Gate) : () -> Unit {
    override fun invoke() {
        openJobTitle(gate, "Create staff user")
    }
}
