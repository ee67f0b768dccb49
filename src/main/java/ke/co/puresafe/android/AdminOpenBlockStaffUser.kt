/*
 * Calls openJobTitle with the gate and the fixed title "Block staff user".
 */
package ke.co.puresafe.android

class AdminOpenBlockStaffUser(private val gate: Gate) : () -> Unit {
    override fun invoke() {
        openJobTitle(gate, "Block staff user")
    }
}
