/*
 * Switches the gate to the "accountreports" route and clears whatever output it held.
 */
package ke.co.puresafe.android

internal class OpenAccountReportsAction(
    private val gate: Gate,
) : () -> Unit {
    override fun invoke() {
        gate.route = "accountreports"
        gate.output = ""
    }
}
