/*
 * Posts the chosen shop, client and transaction id to assign_payment.php inside gate.run, along
 * with who assigned the payment.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class AssignPaymentSubmitAction(
    private val gate: Gate,
    private val shopId: MutableState<String>,
    private val clientId: MutableState<String>,
    private val transId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        gate.run {
            // Only the transaction id is trimmed, so "  QX12 " is sent as "QX12". A null or blank
            // Gate email is sent as "app".
            Api.post(
                "assign_payment.php",
                mapOf(
                    "shop" to shopId.value,
                    "client" to clientId.value,
                    "transID" to transId.value.trim(),
                    "assigned_by" to gate.email.orEmpty().ifBlank { "app" },
                ),
            )
        }
    }
}
