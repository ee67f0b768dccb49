package ke.co.puresafe.android

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

private val truckCostLineKeys = listOf(
    "reg_number",
    "litres_delivered",
    "deliveries_count",
    "revenue_kes",
    "fuel_kes",
    "maintenance_kes",
    "other_kes",
    "total_expense_kes",
    "net_kes",
)

@Composable
private fun ShopCategoryMatrix(json: String) {
    // Malformed or empty JSON renders nothing instead of throwing.
    val root = runCatching { JSONObject(json) }.getOrNull()
    val data = root?.optJSONObject("data") ?: return
    val categories = data.optJSONObject("shop_categories") ?: return
    val types = categories.optJSONArray("types") ?: return
    val totals = categories.optJSONObject("totals")
    Text("Shop categories", color = blue, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
    val dormantLabel = categories.optString("dormant_label").ifBlank { "Dormant (≤1 delivery / 30 days)" }
    Text(dormantLabel, color = muted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
    for (i in 0 until types.length()) {
        // Entries that are not objects are skipped.
        val row = types.optJSONObject(i) ?: continue
        val label = row.optString("label").ifBlank { "Type ${row.optString("shop_type")}" }
        val activeLabel = categories.optString("active_label").ifBlank { "Active" }
        MoneyRow(
            label,
            activeLabel,
            "D ${row.optInt("dormant")} · A ${row.optInt("active")} · ${row.optInt("total")}",
        )
    }
    if (totals != null) {
        MoneyRow(
            "Total",
            "All type 2 & 3 shops",
            "D ${totals.optInt("dormant")} · A ${totals.optInt("active")} · ${totals.optInt("all")}",
        )
    }
}

fun staffDashboardTitle(key: String): String = when (key) {
    "litres" -> "Scheduled litres"
    "requests" -> "Requests"
    "qas" -> "QA"
    "cash" -> "Expected cash"
    "till" -> "In till"
    "debts" -> "Debts"
    "price" -> "Price"
    "franchise_shops" -> "Franchise shops"
    else -> fieldLabel(key)
}

fun staffDashboardDetail(key: String): String = when (key) {
    "pending" -> "Awaiting logistics review"
    "requests" -> "Waiting for finance"
    "cash" -> "From today's schedule"
    "till" -> "Payments received today"
    "debts" -> "Still owed by clients"
    "price" -> "Average rate"
    else -> ""
}

fun staffDashboardStatus(key: String, value: String): String = when (key) {
    "litres" -> if (value.endsWith("L", ignoreCase = true)) value else "$value L"
    "cash", "till", "debts" -> kesDisplay(value)
    "price" -> "${kesDisplay(value)} per L"
    else -> value
}

internal fun fieldLabel(key: String): String = when (key) {
    "reg_number" -> "Truck"
    "litres_delivered" -> "Litres delivered"
    "deliveries_count" -> "Deliveries"
    "revenue_kes" -> "Revenue (KES)"
    "fuel_kes" -> "Fuel (KES)"
    "maintenance_kes" -> "Maintenance (KES)"
    "other_kes" -> "Other (KES)"
    "total_expense_kes" -> "Expenses (KES)"
    "net_kes" -> "Net (KES)"
    else -> key.replace('_', ' ').replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
}

fun friendlyApiMessage(text: String): String {
    val trimmed = text.trim()
    val obj = runCatching { JSONObject(trimmed) }.getOrNull()
    if (obj != null) {
        // A non-blank server message wins over the generic success text.
        obj.optString("message").takeIf { it.isNotBlank() }?.let { return it }
        if (obj.optString("status") == "success") return "Saved successfully."
    }
    // Non-JSON bodies are capped. A 1000-character body becomes its first 600 characters plus "…".
    return if (trimmed.length > 600) trimmed.take(600) + "…" else trimmed
}

private fun cardLines(row: JSONObject): List<Pair<String, String>> {
    // Truck cost rows show a fixed set of cost lines.
    if (row.has("litres_delivered") || row.has("fuel_kes") || row.has("maintenance_kes")) {
        return truckCostLineKeys.mapNotNull { key ->
            if (!row.has(key)) return@mapNotNull null
            val value = row.opt(key)?.toString()?.trim().orEmpty()
            // JSON null comes back from opt as JSONObject.NULL, which prints as "null", so that
            // string is dropped like a blank.
            if (value.isBlank() || value == "null") null else fieldLabel(key) to value
        }
    }
    val preferredKeys = listOf(
        "lifecycle",
        "dormant",
        "orders_last_30_days",
        "shop_name",
        "shop_id",
        "name",
        "code",
        "client_name",
        "location_name",
        "first_name",
        "last_name",
        "reg_number",
        "date",
        "delivery_date",
        "status",
        "request",
        "entry",
        "TransID",
        "TransAmount",
        "BillRefNumber",
        "billed_qty",
        "unit_price",
        "branch_name",
        "contact_number",
        "email",
        "role",
        "requestor",
    )
    val out = mutableListOf<Pair<String, String>>()
    preferredKeys.forEach { key ->
        if (!row.has(key)) return@forEach
        val value = row.opt(key)?.toString()?.trim().orEmpty()
        // Same filter as for truck rows: blank values and JSON nulls never become lines.
        if (value.isNotBlank() && value != "null") out.add(fieldLabel(key) to value)
    }
    // Too few known fields: fill up with other short values from the row.
    if (out.size < 3) {
        val keys = row.keys()
        // This runs only when fewer than 3 preferred fields matched, and it stops once the card
        // holds 6 lines.
        while (keys.hasNext() && out.size < 6) {
            val key = keys.next()
            if (key in preferredKeys) continue
            val value = row.opt(key)?.toString()?.trim().orEmpty()
            // Preferred keys were already handled above, even when they were blank. Long values
            // over 80 characters are left out of the card.
            if (value.isBlank() || value == "null" || value.length > 80) continue
            out.add(fieldLabel(key) to value)
        }
    }
    return out
}
