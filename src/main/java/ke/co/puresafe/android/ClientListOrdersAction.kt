/*
 * Sets the client list to orders and clears the output.
 */
package ke.co.puresafe.android

internal class ClientListOrdersAction(private val gate: Gate) : () -> Unit {
    override fun invoke() {
        gate.clientList = "orders"
        gate.output = ""
    }
}
