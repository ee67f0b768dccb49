@file:JvmName("StaffScreensKt")

package ke.co.puresafe.android

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Yields a suffix only for a "blocked" status, ignoring case, and an empty string otherwise, so it
 * can be appended directly.
 */
private fun driverStatusLabel(s: String): String = if (s.equals("blocked", ignoreCase = true)) " \u00b7 Restricted" else ""

@Composable
private fun pickRow(id: String, selected: String, label: String, onPick: () -> Unit) {
    PickRow(label, selected == id, onPick)
}

@Composable
fun AccountReportsScreen(gate: Gate) {
    val report = remember { mutableStateOf("1") }
    val clientId = remember { mutableStateOf("") }
    val clients = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition, loading clients off the main thread.
        withContext(Dispatchers.IO) { loadClients(clients) }
    }
    val reports = listOf(
        "1" to "Clients list",
        "2" to "Locations list",
        "3" to "Tanks list",
        "4" to "Trucks list",
        "5" to "Shops list",
        "6" to "Shops with contacts",
        "7" to "Client shops list",
        "8" to "Tanks capacity distribution"
    )

    Page("Account reports", { gate.route = "app"; gate.tab = staffAppBackTab(gate); gate.output = "" }) {
        Text("Select report", color = Blue, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        reports.forEach { (id, label) -> pickRow(id, report.value, label) { report.value = id } }
        // The client picker appears only for the "Client shops list" report, and a chosen client
        // is kept when another report is selected.
        if (report.value == "7") {
            Text(
                "Client",
                color = Blue,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 12.dp)
            )
            // Only the first 40 clients are offered for picking; the rest stay unreachable from
            // this list.
            clients.value.take(40).forEach { c ->
                val id = c.opt("id").toString()
                val name = listOf(c.optString("first_name"), c.optString("last_name"))
                    .filter { it.isNotBlank() }.joinToString(" ")
                // Falls back to "Client <id>" when both name fields are blank.
                pickRow(id, clientId.value, name.ifBlank { "Client $id" }) {
                    clientId.value = id
                }
            }
        }
        AppButton("Open PDF", enabled = !gate.busy, onClick = { openPdf(gate, report, clientId) })
    }
}
