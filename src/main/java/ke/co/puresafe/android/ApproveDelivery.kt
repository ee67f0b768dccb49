/*
 * Approves one delivery record as the logged-in reviewer, passes the server reply through
 * friendlyApiMessage to onNote, then calls onDone.
 */
package ke.co.puresafe.android

internal class ApproveDelivery(
    private val gate: Gate,
    private val id: String,
    private val onNote: (String) -> Unit,
    private val onDone: () -> Unit,
) : () -> String {
    override fun invoke(): String {
        val r = Api.post("logistics_review_delivery.php", mapOf("reviewer_id" to gate.loginUserId, "record_id" to id, "action" to "approve"))
        onNote(friendlyApiMessage(r)); onDone(); return ""
    }
}
