/*
 * Denies one delivery record as the logged-in reviewer with the fixed note "Denied from app",
 * reports the friendly reply text through onNote, then calls onDone.
 */
package ke.co.puresafe.android

internal class DenyDelivery(
    private val gate: Gate,
    private val id: String,
    private val onNote: (String) -> Unit,
    private val onDone: () -> Unit,
) : () -> String {
    override fun invoke(): String {
        val r = Api.post("logistics_review_delivery.php", mapOf("reviewer_id" to gate.loginUserId, "record_id" to id, "action" to "deny", "review_note" to "Denied from app"))
        onNote(friendlyApiMessage(r)); onDone(); return ""
    }
}
