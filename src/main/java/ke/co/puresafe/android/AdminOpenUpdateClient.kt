/*
 * Calls openJobTitle with the gate and the fixed title "Update client".
 */
package ke.co.puresafe.android

class AdminOpenUpdateClient(private val gate: Gate) : () -> Unit {
    override fun invoke() {
        openJobTitle(gate, "Update client")
    }
}
