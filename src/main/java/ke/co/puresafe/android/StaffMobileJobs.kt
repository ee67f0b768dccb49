package ke.co.puresafe.android

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private val summaryOrder = listOf(
  "litres", "deliveries", "trip_load", "trips", "pending", "cash", "till", "debts",
  "requests", "price", "clients", "shops", "trucks", "drivers", "tanks", "locations",
  "franchise_shops", "employees", "accountants", "qas", "logistics"
)

/** Metric keys shown on the logistics landing summary. */
val staffLogisticsLandingMetricKeys: List<String> = listOf("litres", "clients", "shops", "trucks")

private val truckCostLineKeys =
  listOf("reg_number", "litres_delivered", "deliveries_count", "revenue_kes", "fuel_kes", "maintenance_kes", "other_kes", "total_expense_kes", "net_kes")

private fun summaryFields(text: String): List<Pair<String, String>> = staffDashboardSummaryFields(text)

/** Short picker label for a delivery row: date · shop · customer · litres. */
private fun invoiceDeliveryPickerLabel(row: JSONObject): String {
    // billed_qty is used only when "litres" is present but blank; a missing "litres" gives "".
    val litres = row.opt("litres")?.toString()?.ifBlank { row.opt("billed_qty")?.toString() ?: "" } ?: ""
    val parts = listOfNotNull(
        row.optString("date").trim().ifBlank { null },
        row.optString("shop_name").trim().ifBlank { null },
        row.optString("client_name").trim().ifBlank { null },
        litres.takeIf { it.isNotBlank() && it != "null" }?.let { "$it L" },
    )
    // With every part blank, the label falls back to the row id, e.g. "Delivery 42".
    return parts.joinToString(" · ").ifBlank { "Delivery ${row.opt("id")}" }
}

@Composable private fun SalesBlock(title: String, rows: List<SalesLine>) {
  Text(title, color = blue, fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp, bottom = 8.dp))
  if (rows.isEmpty()) Text("No sales.", color = ink)
  rows.forEach { MoneyRow(it.name, "${it.litres} L", kesLong(it.amount)) }
}

fun openStaffJob(gate: Gate, job: Job) {
    // The previous job's output and seed are cleared so they never carry into the new route.
    gate.job = job
    gate.output = ""
    gate.jobSeed = ""
    gate.route = when (job.title) {
        "Finance requests" -> if (gate.role == "logistics") "editreq" else "financereq"
        "Assign payment" -> "assignpay"
        "Set bulk price" -> "bulkprice"
        "Unmatched Paybill" -> "mpesa"
        "Edit requests" -> "editreq"
        "Record delivery" -> "delivery"
        "M-Pesa statement" -> "mpesa"
        else -> "mobilestaff"
    }
}

fun staffDashboardSummaryFields(text: String): List<Pair<String, String>> {
  // Malformed JSON, a missing "data" key or a non-object "data" all yield an empty list instead of
  // throwing.
  val data = runCatching { JSONObject(text).opt("data") }.getOrNull() as? JSONObject ?: return emptyList()
  return data.keys().asSequence()
    .map { it to (data.opt(it)?.toString() ?: "") }
    .filter { isSummaryField(it) }
    // Known keys follow summaryOrder; unknown keys go last
    .sortedWith(compareBy({ summaryOrder.indexOf(it.first).let { index -> if (index < 0) 100 else index } }))
    .toList()
}

/** Top-level dashboard summary fields for the logistics overview (metrics only). */
fun staffLogisticsLandingSummary(text: String): List<Pair<String, String>> {
  val byKey = staffDashboardSummaryFields(text).toMap()
  // Output follows staffLogisticsLandingMetricKeys order, and keys absent from the data are
  // skipped.
  return staffLogisticsLandingMetricKeys.mapNotNull { key -> byKey[key]?.let { key to it } }
}

/**
 * Matching ignores case; blank or unknown periods fall back to "week".
 */
fun staffLogisticsPeriodKey(raw: String): String = when (raw.lowercase()) {
  "day", "daily", "today" -> "day"
  "month", "monthly" -> "month"
  else -> "week"
}

fun staffLogisticsOverviewTitle(period: String): String {
  val key = staffLogisticsPeriodKey(period)
  return when (key) {
    "day" -> "Daily overview"
    "month" -> "Monthly overview"
    else -> "Weekly overview"
  }
}

@Composable fun AccountsHomeDashboard(gate: Gate) {
  val dashJson = remember { mutableStateOf("") }
  LaunchedEffect(Unit) { withContext(Dispatchers.IO) { loadAccountsDashboard(dashJson) } }
  val summary = remember(dashJson.value) { staffDashboardSummaryFields(dashJson.value) }
  cardShell {
    Text("Accounts dashboard", color = blue, fontWeight = FontWeight.Bold, fontSize = 15.sp)
    when {
      // A blank string means the load has not finished; a non-blank body with no summary fields is
      // shown as an API message.
      dashJson.value.isBlank() -> Text("Loading…", color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
      summary.isEmpty() -> Text(friendlyApiMessage(dashJson.value), color = ink, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
      else -> {
        summary.forEach { (key, value) ->
          MoneyRow(staffDashboardTitle(key), staffDashboardDetail(key), staffDashboardStatus(key, value))
        }
        ShopCategoryMatrix(dashJson.value)
      }
    }
  }
}
