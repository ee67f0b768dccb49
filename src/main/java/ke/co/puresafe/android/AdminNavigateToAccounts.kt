/*
 * Switches the gate route to "accounts" and then clears the gate's output text.
 */
package ke.co.puresafe.android

class AdminNavigateToAccounts(private val gate: Gate) : () -> Unit {
    override fun invoke() {
        gate.route = "accounts"
        gate.output = ""
    }
}
