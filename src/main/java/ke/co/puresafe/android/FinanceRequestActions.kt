/*
 * Renders Approve and Decline links for one finance request. Each posts the request ID to its own
 * endpoint inside gate.run and then empties listJson.
 */
package ke.co.puresafe.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Approve / decline actions for a finance request row. */
@Composable
internal fun FinanceRequestActions(id: String, gate: Gate, listJson: MutableState<String>) {
    // A blank id renders neither link, so no request is ever posted without an ID.
    if (id.isNotBlank()) {
        Text(
            "Approve",
            color = blue,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable {
                gate.run {
                    Api.post(
                        "approve_finance_request.php",
                        mapOf("requestID" to id)
                    )
                }
                // listJson is emptied after gate.run returns, whatever the post's outcome.
                listJson.value = ""
            }
        )
        // Padding comes before clickable, so the 16 dp gap from Approve is not part of Decline's
        // tap area.
        Text(
            "Decline",
            color = blue,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 16.dp).clickable {
                gate.run {
                    Api.post(
                        "decline_finance_request.php",
                        mapOf("requestID" to id)
                    )
                }
                listJson.value = ""
            }
        )
    }
}
