/*
 * Calls openJobTitle with the gate and the fixed title "Clients".
 */
package ke.co.puresafe.android

class AdminOpenClients(private val gate: Gate) : () -> Unit {
    override fun invoke() {
        openJobTitle(gate, "Clients")
    }
}
