/*
 * Calls openJobTitle with the gate and the fixed title "Client signup code".
 */
package ke.co.puresafe.android

class AdminOpenClientSignupCode(private val gate: Gate) : () -> Unit {
    override fun invoke() {
        openJobTitle(gate, "Client signup code")
    }
}
