/*
 * Moves to the order route and clears the output.
 */
package ke.co.puresafe.android

internal class OrdersRouteAction(private val gate: Gate) : () -> Unit {
    override fun invoke() {
        gate.route = "order"
        gate.output = ""
    }
}
