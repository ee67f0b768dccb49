/*
 * Calls openJobTitle with the gate and the fixed title "Verify signup code".
 */
package ke.co.puresafe.android

class AdminOpenVerifySignupCode(private val gate: Gate) : () -> Unit {
    override fun invoke() {
        openJobTitle(gate, "Verify signup code")
    }
}
