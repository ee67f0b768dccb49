/*
 * Calls openInvoice with the captured transaction's invoiceId and the gate's userId as read at
 * click time.
 */
package ke.co.puresafe.android

class ClientTransactionOpenInvoice(private val gate: Gate, private val item: ClientTransactionsTxn) : () -> Unit {
    override fun invoke() {
        openInvoice(gate, item.invoiceId, gate.userId)
    }
}
