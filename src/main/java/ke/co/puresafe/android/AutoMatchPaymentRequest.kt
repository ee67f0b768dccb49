/*
 * Posts the transaction ID to auto_match_payment.php and returns the server's response text.
 */
package ke.co.puresafe.android

internal class AutoMatchPaymentRequest(
    private val trans: String,
    private val gate: Gate,
) : () -> String {
    /**
     * A blank gate email falls back to "app", so assigned_by is never sent empty.
     */
    override fun invoke(): String = Api.post(
        "auto_match_payment.php",
        mapOf(
            "transID" to trans,
            "assigned_by" to gate.email.ifBlank { "app" }))
}
