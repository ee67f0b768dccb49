/*
 * Calls openJobTitle with the gate and the fixed title "Reset staff password".
 */
package ke.co.puresafe.android

class AdminOpenResetStaffPassword(private val gate: Gate) : () -> Unit {
    override fun invoke() {
        openJobTitle(gate, "Reset staff password")
    }
}
