/*
 * Sets the gate's route to account reports and clears its output.
 */
package ke.co.puresafe.android

internal class AccountReportsRouteAction(
    private val gate: Gate,
) : () -> Unit {
    override fun invoke() {
        gate.route = "accountreports"
        gate.output = ""
    }
}
