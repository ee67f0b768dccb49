/*
 * Wraps openInvoice as a no-argument action bound to one delivery and client id.
 */
package ke.co.puresafe.android

internal class OpenInvoiceAction(
    private val gate: Gate,
    private val deliveryId: String,
    private val clientId: String,
) : () -> Unit {
    override fun invoke() {
        openInvoice(gate, deliveryId, clientId)
    }
}
