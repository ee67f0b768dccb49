package ke.co.puresafe.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Finance requests screen: loads the request list, shows each request as a card and offers a way
// back into the app.
@Composable
fun FinanceRequestsScreen(gate: Gate, title: String = "Finance requests") {
    // An empty string means the first fetch has not returned yet and keeps "Loading…" on screen.
    var listJson by remember { mutableStateOf("") }
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { listJson = api("GET", "/api/v1/finance/requests") } }
    // Back returns to the tab for the role and clears the last output.
    Page(title, onBack = { gate.route = "app"; gate.tab = if (gate.role == "accountant") "Payments" else "Services"; gate.output = "" }) {
        val rows = rowsFrom(listJson)
        if (listJson.isEmpty()) Text("Loading…", color = ink)
        else if (rows.isEmpty()) Text("No requests.", color = ink)
        rows.forEach { row ->
            val id = row.opt("id")?.toString() ?: ""
            val fields = listOf(
                "Request" to id,
                "Status" to row.optString("status"),
                "Requestor" to row.optString("requestor"),
                "Detail" to row.optString("request").ifBlank { row.optString("entry") },
            ).filter { it.second.isNotBlank() && it.second != "null" }
            RecordCard(fields) { FinanceRequestRow(id, gate, listJson) { s -> listJson = s } }
        }
        Result(gate.output)
    }
}

@Composable
private fun FinanceRequestRow(requestId: String, gate: Gate, listJson: String, onReload: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    SummaryRow(listOf()) { t ->
        t("Approve") { scope.launch { withContext(Dispatchers.IO) {
            // After the action the list is fetched again and replaces listJson, so the card shows
            // the new status while gate.output keeps the action's reply.
            gate.output = api("POST", "/api/v1/finance/approve", JSONObject().put("requestId", requestId).toString()); onReload(api("GET","/api/v1/finance/requests"))
        } } }
        t("Reject") { scope.launch { withContext(Dispatchers.IO) {
            gate.output = api("POST", "/api/v1/finance/reject", JSONObject().put("requestId", requestId).toString()); onReload(api("GET","/api/v1/finance/requests"))
        } } }
    }
}
