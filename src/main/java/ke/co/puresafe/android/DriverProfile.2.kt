package ke.co.puresafe.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

// This excerpt of the driver profile screen holds the home panel and the delivery
// records section. It uses these members declared in other parts:
//   fun Gate.loadDriverBoard()
//   fun driverHistoryRows(board: JSONObject?): JSONArray
//   fun cardShell(content: @Composable () -> Unit)
//   private fun DriverDeliveryRow(record: JSONObject, selected: Boolean = …)

@Composable
fun DriverHomePanel(gate: Gate) {
    // Runs once when the panel enters composition, and fetches only when no board JSON is held
    // yet, so returning to the panel reuses the cached board.
    LaunchedEffect(Unit) { if (gate.driverBoardJson.isEmpty()) gate.loadDriverBoard() }
    // Keyed on the raw text, so parsing reruns only when the JSON changes; empty or malformed text
    // becomes null instead of throwing.
    val board = remember(gate.driverBoardJson) {
        runCatching { JSONObject(gate.driverBoardJson.trim()) }.getOrNull()
    }
    val summary = board?.optJSONObject("summary")
    val history = remember(board) { driverHistoryRows(board) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        cardShell {
            // Shows "Loading…" both while the text is empty and when it fails to parse.
            if (board != null && gate.driverBoardJson.isNotEmpty()) {
                // A missing summary or key counts as zero.
                val pending = summary?.optInt("pending_total") ?: 0
                val approvedToday = summary?.optInt("approved_today") ?: 0
                val litresToday = summary?.optDouble("litres_today") ?: 0.0
                Text("Today", color = blue, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                if (approvedToday > 0) {
                    // toLong() truncates the litres, so 1234.9 shows as "1234 L".
                    Text("Delivered today · $approvedToday · ${litresToday.toLong()} L", modifier = Modifier.padding(top = 4.dp), color = ink, fontSize = 13.sp)
                }
            } else {
                Text("Loading…", color = muted, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        cardShell {
            Text("Delivery history", color = blue, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            if (history.length() == 0) {
                Text("—", modifier = Modifier.padding(top = 8.dp), color = muted, fontSize = 13.sp)
            } else {
                // Renders at most 40 rows, and skips entries that are not JSON objects.
                for (i in 0 until minOf(history.length(), 40)) {
                    history.optJSONObject(i)?.let { rec -> DriverDeliveryRow(rec) }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        DriverDeliveryRecordsSection(gate)
    }
}

// ── Delivery records

@Composable
fun DriverDeliveryRecordsSection(gate: Gate) {
    val items = driverDeliveryRecordJobs(gate)
    cardShell {
        Text("Delivery records", color = blue, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(
            "Look up deliveries, orders, and invoices.",
            fontSize = 12.sp,
            color = muted,
            modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
        )
        items.forEach { job ->
            LinkRow(job.title) { }
        }
    }
}
