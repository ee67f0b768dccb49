/*
 * Calls openJobTitle with the gate and the fixed title "Register client".
 */
package ke.co.puresafe.android

class AdminOpenRegisterClient(private val gate: Gate) : () -> Unit {
    override fun invoke() {
        openJobTitle(gate, "Register client")
    }
}
