/*
 * Calls openJobTitle with the gate and the fixed title "Update staff user".
 */
package ke.co.puresafe.android

class AdminOpenUpdateStaffUser(private val gate: Gate) : () -> Unit {
    override fun invoke() {
        openJobTitle(gate, "Update staff user")
    }
}
