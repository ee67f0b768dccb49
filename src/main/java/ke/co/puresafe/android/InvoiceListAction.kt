/*
 * Sets the client list to invoice and clears the output.
 */
package ke.co.puresafe.android

internal class InvoiceListAction(private val gate: Gate) : () -> Unit {
    override fun invoke() {
        gate.clientList = "invoice"
        gate.output = ""
    }
}
