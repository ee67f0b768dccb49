/*
 * Stores a picked delivery id and its client id into two shared states, both values fixed when the
 * action is built.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class SelectDeliveryAction(
    private val id: String,
    private val clientId: String,
    private val selectedDeliveryId: MutableState<String>,
    private val selectedInvoiceClientId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedDeliveryId.value = id
        selectedInvoiceClientId.value = clientId
    }
}
