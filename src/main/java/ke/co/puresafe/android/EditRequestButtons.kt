/*
 * Draws nothing for a blank id; otherwise it shows two blue, semibold text actions, with Decline
 * offset from Approve.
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

// Approve / Decline buttons for a finance request; each posts the requestID
// and clears the loaded list.
@Composable
fun EditRequestButtons(id: String, gate: Gate, listJson: MutableState<String>) {
    // This check means no request is ever posted with an empty requestID.
    if (id.isNotBlank()) {
        Text(
            "Approve",
            modifier = Modifier.clickable {
                gate.run { Api.post("approve_finance_request.php", mapOf("requestID" to id)) }
                // The shared list text is emptied in the same click, right after the post call is
                // handed to gate.run.
                listJson.value = ""
            },
            color = blue,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "Decline",
            modifier = Modifier
                .padding(start = 16.dp)
                .clickable {
                    gate.run { Api.post("decline_finance_request.php", mapOf("requestID" to id)) }
                    listJson.value = ""
                },
            color = blue,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
