package ke.co.puresafe.android

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

// Blocking loads for the staff screens; each runs off the main thread (IO dispatcher or gate.run).

private fun salesLines(root: JSONObject?, key: String): List<SalesLine> {
    val arr = root?.optJSONArray(key) ?: JSONArray()
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        .map { SalesLine(it.optString("name").ifBlank { "—" }, it.optLong("litres"), it.optLong("amount")) }
}

private fun salesRoot(): JSONObject? = runCatching { JSONObject(Api.get("get_sales_by_place.php")) }.getOrNull()

/** Sales by location and by county; ready is set even when the load fails, so the page stops loading. */
fun loadSales(setByLocation: (List<SalesLine>) -> Unit, setByCounty: (List<SalesLine>) -> Unit, setReady: (Boolean) -> Unit) {
    val root = salesRoot()
    setByLocation(salesLines(root, "by_location"))
    setByCounty(salesLines(root, "by_county"))
    setReady(true)
}

/** The same sales as text, one line a place. */
fun salesReport(): String {
    val root = salesRoot() ?: return "Could not load sales."
    return listOf("Sales by location" to "by_location", "Sales by county" to "by_county").joinToString("\n\n") { (title, key) ->
        title + "\n" + salesLines(root, key).joinToString("\n", transform = SalesReportLineFormatter).ifBlank { "No sales." }
    }
}

/** Checks pasted portal lines (receipt then amount) against the stored M-Pesa receipts. */
fun verifyStatements(portal: String): String = friendlyApiMessage(Api.post("verify_statements.php", mapOf("portal" to portal)))

/** The drivers of the staff list, for the office driver pickers: an object with a "users" array. */
fun parsedOfficeDrivers(): JSONObject? = runCatching {
    JSONObject().put("users", JSONArray(rowsFrom(Api.get("get_system_users.php?page=1&size=40")).filter { isFieldDriver(it.optString("role")) }))
}.getOrNull()

/** The fleet, an object with a "trucks" array. */
fun parsedTrucks(): JSONObject? = runCatching { JSONObject(Api.get("get_trucks.php")) }.getOrNull()

fun parsedInvoiceDeliveries(endpoint: String): JSONObject? = runCatching { JSONObject(Api.get(endpoint)) }.getOrNull()

/** The logistics overview for a period (day, week or month). */
fun loadHomeDashboard(period: String, onResult: (String) -> Unit) {
    onResult(runCatching { Api.get("get_accounts_dashboard_data.php?period=$period") }.getOrElse { it.message ?: "Could not reach the admin API." })
}

private fun shopUnitPrice(shopId: String): String =
    JSONObject(Api.get("get_unit_price.php?shop_id=$shopId")).opt("unit_price")?.toString().orEmpty()

/** Shows the shop's current unit price and starts the new price from it. */
fun loadBulkPrice(gate: Gate, currentPrice: MutableState<String>, newPrice: MutableState<String>, shopId: String) {
    gate.run {
        val price = shopUnitPrice(shopId)
        Handler(Looper.getMainLooper()).post {
            currentPrice.value = price
            setBulkNewPrice(newPrice, price)
        }
        ""
    }
}

/** The shop's unit price for a delivery; 0.0 when it has none. */
fun fetchRecordUnitPrice(gate: Gate, unitPrice: MutableState<Double>, shopId: String) {
    gate.run {
        val price = shopUnitPrice(shopId).toDoubleOrNull() ?: 0.0
        Handler(Looper.getMainLooper()).post { unitPrice.value = price }
        ""
    }
}

/** Opens the invoice PDF of a billed delivery (the "Order invoice" job's report). */
fun openInvoice(gate: Gate, deliveryId: String, clientId: String) {
    val params = mutableMapOf("id" to deliveryId)
    if (clientId.isNotBlank()) params["client"] = clientId
    gate.openDoc(pdfUrl(jobs.first { it.title == "Order invoice" }.path, params))
}
