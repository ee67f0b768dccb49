/*
 * Moves to the transactions route and clears the output.
 */
package ke.co.puresafe.android

internal class TransactionsRouteAction(private val gate: Gate) : () -> Unit {
    override fun invoke() {
        gate.route = "transactions"
        gate.output = ""
    }
}
