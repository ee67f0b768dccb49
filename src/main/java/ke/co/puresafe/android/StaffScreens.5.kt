package ke.co.puresafe.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This part of the StaffScreens file shows the payment queue panel: it keeps the
// queue JSON in state, loads it when the gate output changes, and lists each
// unmatched receipt with an auto-match action.
@Composable
fun PaymentQueuePanel(gate: Gate, onRefresh: () -> Unit) {
    // Stays empty until the first payment_queue call returns from the IO dispatcher.
    var queueJson by remember { mutableStateOf("") }
    // Refresh the queue panel when it becomes active.
    LaunchedEffect(Unit) { onRefresh() }
    // Reload the queue whenever the gate output changes.
    LaunchedEffect(gate.output) { withContext(Dispatchers.IO) { queueJson = callPython("payment_queue") } }
    Text("Unmatched Paybill queue", color = blue, fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.padding(top = 16.dp))
    val rows = rowsFrom(queueJson)
    if (rows.isEmpty()) Text("No unmatched receipts in queue.", color = muted, fontSize = 13.sp)
    rows.forEach { r ->
        val trans = r.optString("TransID")
        // Blank fields are dropped, so a card shows only the fields its receipt has. A missing
        // TransAmount becomes an empty string and is dropped the same way.
        RecordCard(listOf(
            "Date" to r.optString("date"),
            "TransID" to trans,
            "Amount" to (r.opt("TransAmount")?.toString() ?: ""),
            "Account on receipt" to r.optString("BillRefNumber")
        ).filter { it.second.isNotBlank() }) {
            // The click hands this row's TransID, read before the card is built, to autoMatch
            // along with the current gate.
            Text("Auto-match", fontWeight = FontWeight.SemiBold, color = blue,
                modifier = Modifier.clickable { autoMatch(gate, trans) })
        }
    }
}
