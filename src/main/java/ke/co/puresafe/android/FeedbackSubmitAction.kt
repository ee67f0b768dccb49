/*
 * A no-argument callback that posts the current feedback text with the gate's user id inside
 * gate.run, then passes the response to friendlyApiMessage.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class FeedbackSubmitAction(
    private val gate: Gate,
    private val text: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        gate.run {
            Api
                .post(
                    "submit_feedback.php",
                    mapOf("feedback" to text.value, "userID" to gate.userId),
                ).friendlyApiMessage()
        }
    }
}
