/*
 * Sends an edited litre amount for one delivery record as the logged-in reviewer, then reports the
 * reply through onNote and calls onDone.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class EditDelivery(
    private val gate: Gate,
    private val id: String,
    private val onNote: (String) -> Unit,
    private val onDone: () -> Unit,
    private val editLitres: MutableState<String>,
) : () -> String {
    override fun invoke(): String {
        // The litres text is trimmed but not parsed or checked here.
        val r = Api.post("logistics_review_delivery.php", mapOf("reviewer_id" to gate.loginUserId, "record_id" to id, "action" to "edit", "litres" to editLitres.value.trim()))
        onNote(friendlyApiMessage(r)); onDone(); return ""
    }
}
