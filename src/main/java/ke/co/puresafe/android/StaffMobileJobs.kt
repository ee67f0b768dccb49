/*
 * Builds the staff job pages and dashboard summaries of the Compose app from JSON API responses.
 * openStaffJob stores the chosen job on the shared Gate and picks a route. MobileStaffJobScreen
 * then keeps remembered state keyed by job.title, fills it from LaunchedEffects that fetch on the
 * IO dispatcher, and draws one layout per job.method. Form input lives in a single map state that
 * is handed whole to the action objects for loading, submitting or opening PDFs. The helpers turn
 * rows and dashboard "data" objects into labelled pairs, and every picker goes through
 * StaffDriverDropdown.
 */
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import org.json.JSONArray
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults

/**
 * A key's index here is its sort position in staffDashboardSummaryFields. Keys not listed get
 * position 100, so they come after all 21 listed keys. To place a new metric, insert it at the
 * wanted index.
 */
private val summaryOrder = listOf(
    "litres", "deliveries", "trip_load", "trips", "pending", "cash", "till", "debts",
    "requests", "price", "clients", "shops", "trucks", "drivers", "tanks", "locations",
    "franchise_shops", "employees", "accountants", "qas", "logistics"
)

/** Metric keys shown on the logistics landing summary. */
val staffLogisticsLandingMetricKeys: List<String> = listOf("litres", "clients", "shops", "trucks")

/** Short picker label for a delivery row: date · shop · customer · litres. */
private fun invoiceDeliveryPickerLabel(row: JSONObject): String {
    // opt returns null for an absent key, so billed_qty is only consulted when "litres" is present
    // but blank. When "litres" is absent, the value is "". A JSON null prints as "null", which the
    // parts list filters out.
    val litres = row.opt("litres")?.toString()?.ifBlank { row.opt("billed_qty")?.toString() ?: "" } ?: ""
    // Blank parts are dropped and the rest are joined in date, shop, client, litres order. For
    // example, shop_name "Shop A", client_name "Client B" and litres 500 with no date give "Shop A
    // · Client B · 500 L".
    val parts = listOfNotNull(
        row.optString("date").trim().ifBlank { null },
        row.optString("shop_name").trim().ifBlank { null },
        row.optString("client_name").trim().ifBlank { null },
        litres.takeIf { it.isNotBlank() && it != "null" }?.let { "$it L" },
    )
    // Used only when every part is blank. Interpolating a missing id prints "Delivery null".
    return parts.joinToString(" · ").ifBlank { "Delivery ${row.opt("id")}" }
}

/**
 * The heading is always drawn, and an empty list adds "No sales." under it. Each line shows its
 * litres with an " L" suffix and its amount through kesLong.
 */
@Composable private fun SalesBlock(title: String, rows: List<SalesLine>) {
    Text(title, color = blue, fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp, bottom = 8.dp))
    if (rows.isEmpty()) Text("No sales.", color = ink)
    rows.forEach { MoneyRow(it.name, "${it.litres} L", kesLong(it.amount)) }
}

/**
 * Clearing output and jobSeed here means the screen's form map is seeded with no values and no old
 * result text shows. "Finance requests" routes by role: logistics users go to "editreq", everyone
 * else to "financereq". Two titles share "mpesa", and any unlisted title goes to "mobilestaff".
 */
fun openStaffJob(gate: Gate, job: Job) {
    gate.job = job
    gate.output = ""
    gate.jobSeed = ""
    gate.route = when (job.title) {
        "Finance requests" -> if (gate.role == "logistics") "editreq" else "financereq"
        "Assign payment" -> "assignpay"
        "Set bulk price" -> "bulkprice"
        "Unmatched Paybill" -> "mpesa"
        "Edit requests" -> "editreq"
        "Account reports" -> "accountreports"
        "Record delivery" -> "delivery"
        "M-Pesa statement" -> "mpesa"
        else -> "mobilestaff"
    }
}

/**
 * Text that is not a JSON object, or that lacks an object under "data", yields an empty list.
 * Values are stringified, so a JSON null becomes "null" before isSummaryField filters. sortedWith
 * is stable, so unknown keys keep their JSON iteration order. For example, keys trucks, foo,
 * litres sort to litres (0), trucks (12), foo (100).
 */
fun staffDashboardSummaryFields(text: String): List<Pair<String, String>> {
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
    // Reuses the summary filter, then keeps only the landing metrics in
    // staffLogisticsLandingMetricKeys order and skips absent ones. For example, data holding only
    // litres and trucks gives two pairs.
    val byKey = staffDashboardSummaryFields(text).toMap()
    return staffLogisticsLandingMetricKeys.mapNotNull { key -> byKey[key]?.let { key to it } }
}

/**
 * Matching ignores case, so "Today" maps to "day". Anything unrecognised, including "" and
 * "weekly", maps to "week".
 */
fun staffLogisticsPeriodKey(raw: String): String = when (raw.lowercase()) {
    "day", "daily", "today" -> "day"
    "month", "monthly" -> "month"
    else -> "week"
}

/**
 * Goes through staffLogisticsPeriodKey so every alias of a period gets the same title.
 */
fun staffLogisticsOverviewTitle(period: String): String {
    return when (staffLogisticsPeriodKey(period)) {
        "day" -> "Daily overview"
        "month" -> "Monthly overview"
        else -> "Weekly overview"
    }
}

/**
 * The empty string in dashJson doubles as the loading marker.
 */
@Composable fun AccountsHomeDashboard(gate: Gate) {
    val dashJson = remember { mutableStateOf("") }
    // Keyed on Unit, so the load runs once each time this composable enters the composition. The
    // loader writes its result into dashJson.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { loadAccountsDashboard(dashJson) } }
    // Recomputed only when the response text changes, not on every recomposition.
    val summary = remember(dashJson.value) { staffDashboardSummaryFields(dashJson.value) }
    cardShell {
        Text("Accounts dashboard", color = blue, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        // Three states: blank text keeps "Loading…"; text with no summary fields shows the API
        // message; otherwise summary rows are drawn, followed by the shop category matrix.
        when {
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

/**
 * Fixed order of the lines on a truck cost card. Each key has an explicit label in fieldLabel.
 */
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

/**
 * Draws nothing when the JSON is invalid or when data, shop_categories or types is missing. The
 * totals row is optional.
 */
@Composable
private fun ShopCategoryMatrix(json: String) {
    val root = runCatching { JSONObject(json) }.getOrNull()
    val data = root?.optJSONObject("data") ?: return
    val categories = data.optJSONObject("shop_categories") ?: return
    val types = categories.optJSONArray("types") ?: return
    val totals = categories.optJSONObject("totals")
    Text("Shop categories", color = blue, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
    // Shown once as a legend under the heading. The default is used when the label is missing or
    // blank.
    val dormantLabel = categories.optString("dormant_label").ifBlank { "Dormant (≤1 delivery / 30 days)" }
    Text(dormantLabel, color = muted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
    for (i in 0 until types.length()) {
        // Entries in types that are not objects are skipped. optInt gives 0 for missing counts, so
        // dormant 2 and active 5 with total 7 show "D 2 · A 5 · 7".
        val row = types.optJSONObject(i) ?: continue
        // optString gives "" for a missing shop_type, so the fallback then reads "Type ".
        val label = row.optString("label").ifBlank { "Type ${row.optString("shop_type")}" }
        // Read from the shared categories object, so every row shows the same active label.
        val activeLabel = categories.optString("active_label").ifBlank { "Active" }
        MoneyRow(
            label,
            activeLabel,
            "D ${row.optInt("dormant")} · A ${row.optInt("active")} · ${row.optInt("total")}",
        )
    }
    // The totals row reads its overall count from "all", while type rows read it from "total".
    if (totals != null) {
        MoneyRow(
            "Total",
            "All type 2 & 3 shops",
            "D ${totals.optInt("dormant")} · A ${totals.optInt("active")} · ${totals.optInt("all")}",
        )
    }
}

/**
 * Unlisted keys fall through to fieldLabel, so "trip_load" becomes "Trip load".
 */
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

/**
 * Only the listed keys get a subtitle. Every other key gets "".
 */
fun staffDashboardDetail(key: String): String = when (key) {
    "pending" -> "Awaiting logistics review"
    "requests" -> "Waiting for finance"
    "cash" -> "From today's schedule"
    "till" -> "Payments received today"
    "debts" -> "Still owed by clients"
    "price" -> "Average rate"
    else -> ""
}

/**
 * Litres gain " L" unless the value already ends in L in either case: "1200" becomes "1200 L",
 * while "1200l" is left unchanged. Money keys go through kesDisplay, and price also gets " per L".
 */
fun staffDashboardStatus(key: String, value: String): String = when (key) {
    "litres" -> if (value.endsWith("L", ignoreCase = true)) value else "$value L"
    "cash", "till", "debts" -> kesDisplay(value)
    "price" -> "${kesDisplay(value)} per L"
    else -> value
}

/**
 * Truck cost keys have fixed labels. Any other key has underscores turned into spaces and only its
 * first character uppercased, so "orders_last_30_days" becomes "Orders last 30 days" and "TransID"
 * stays "TransID".
 */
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

/**
 * Non-JSON text, such as an HTML error page, is returned trimmed. Empty input returns "".
 */
fun friendlyApiMessage(text: String): String {
    val trimmed = text.trim()
    val obj = runCatching { JSONObject(trimmed) }.getOrNull()
    if (obj != null) {
        // A non-blank "message" wins over the status check.
        obj.optString("message").takeIf { it.isNotBlank() }?.let { return it }
        if (obj.optString("status") == "success") return "Saved successfully."
    }
    // Reached for non-JSON text and for JSON with no message and a status other than "success".
    // Long text is cut to 600 characters plus "…".
    return if (trimmed.length > 600) trimmed.take(600) + "…" else trimmed
}

/**
 * Works in one of two modes. A row with any of litres_delivered, fuel_kes or maintenance_kes is
 * treated as a truck cost row. Any other row uses the preferred key list, padded with other fields
 * when too few match.
 */
private fun cardLines(row: JSONObject): List<Pair<String, String>> {
    // Truck cost rows show a fixed set of cost lines.
    if (row.has("litres_delivered") || row.has("fuel_kes") || row.has("maintenance_kes")) {
        // In truck mode only truckCostLineKeys are shown, in that order, and every other key in
        // the row is dropped. Values that are blank or print as "null" are skipped.
        return truckCostLineKeys.mapNotNull { key ->
            if (!row.has(key)) return@mapNotNull null
            val value = row.opt(key)?.toString()?.trim().orEmpty()
            if (value.isBlank() || value == "null") null else fieldLabel(key) to value
        }
    }
    // The card shows matching keys in this list's order, not in the row's order.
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
    // Absent keys, blank values and JSON nulls, which print as "null", are all skipped.
    preferredKeys.forEach { key ->
        if (!row.has(key)) return@forEach
        val value = row.opt(key)?.toString()?.trim().orEmpty()
        if (value.isNotBlank() && value != "null") out.add(fieldLabel(key) to value)
    }
    // Too few known fields: fill up with other short values from the row.
    if (out.size < 3) {
        // The fill stops at six lines in total, counting preferred ones, and follows the row's key
        // iteration order. Preferred keys are skipped even when they were blank, so no key appears
        // twice, and values over 80 characters are left out. For example, a row with only "name"
        // plus ten short other keys gives name and five others.
        val keys = row.keys()
        while (keys.hasNext() && out.size < 6) {
            val key = keys.next()
            if (key in preferredKeys) continue
            val value = row.opt(key)?.toString()?.trim().orEmpty()
            if (value.isBlank() || value == "null" || value.length > 80) continue
            out.add(fieldLabel(key) to value)
        }
    }
    return out
}

// Staff job page: remembered form state, background loads and the content for each job method.
@Composable
fun MobileStaffJobScreen(gate: Gate) {
    // Nothing is drawn when no job is set on the Gate.
    val job = gate.job ?: return
    // The client role skips the staffJobAllowed check. Any other role that fails the check gets a
    // page with only the message and a back action.
    if (gate.role != "client" && !staffJobAllowed(gate.role, job)) {
        Page(job.title, {
            gate.route = "app"
            // Back takes the same tab as the page back action below.
            gate.tab = staffAppBackTab(gate, job)
            gate.output = ""
        }) {
            Text(
                "Your role (${gate.role}) cannot use ${job.title}.",
                color = ink
            )
        }
        return
    }

    // All of this state is keyed by job.title, so opening a different job starts fresh.
    // listJsonState and noteState are kept as MutableState objects because loaders and actions
    // write into them directly, while the delegated vars read and write the same state.
    val listJsonState = remember(job.title) { mutableStateOf("") }
    var listJson by listJsonState
    val noteState = remember(job.title) { mutableStateOf("") }
    var note by noteState
    var salesLocation by remember(job.title) { mutableStateOf(listOf<SalesLine>()) }
    var salesCounty by remember(job.title) { mutableStateOf(listOf<SalesLine>()) }
    var salesReady by remember(job.title) { mutableStateOf(false) }
    val officeDriverIdState = remember(job.title) { mutableStateOf("") }
    var officeDriverId by officeDriverIdState
    var shiftDrivers by remember(job.title) { mutableStateOf(listOf<JSONObject>()) }
    var registryTrucks by remember(job.title) { mutableStateOf(listOf<JSONObject>()) }
    // Also keyed by jobSeed and the shared report dates, so a change to either rebuilds the map
    // and discards typed values.
    val valuesState = remember(job.title, gate.jobSeed, gate.reportSdate, gate.reportEdate) {
        val initial = mutableMapOf<String, String>()
        val seed = runCatching { JSONObject(gate.jobSeed) }.getOrNull()
        for (field in job.fields) {
            // Each job field starts from the seed JSON when it has a non-blank, non-"null" value,
            // and as "" otherwise.
            initial[field] = seed?.opt(field)?.toString()?.takeIf { it.isNotBlank() && it != "null" }
                .orEmpty()
        }
        // The login id is used only when the seed left userID blank.
        if (job.title == "Verify signup code" && initial["userID"].isNullOrBlank()) {
            initial["userID"] = gate.loginUserId
        }
        // Field drivers always get their own login id, overriding any seeded driver_id.
        if (job.title in driverReportJobTitles && isFieldDriver(gate.role)) {
            initial["driver_id"] = gate.loginUserId
        }
        // Runs after the overrides above, on the same map.
        fillReportJobDates(gate, initial, job.fields)
        // The state holds a read-only snapshot. Every edit below replaces the whole map with
        // values + pair, which is what triggers recomposition.
        mutableStateOf(initial.toMap())
    }
    var values by valuesState
    // invoiceReady separates "still loading" from "loaded but empty".
    var invoiceDeliveries by remember(job.title) { mutableStateOf(listOf<JSONObject>()) }
    var invoiceReady by remember(job.title) { mutableStateOf(false) }
    // Delivery picked on Order invoice.
    val selectedDeliveryIdState = remember(job.title) { mutableStateOf("") }
    var selectedDeliveryId by selectedDeliveryIdState
    val selectedInvoiceClientIdState = remember(job.title) { mutableStateOf("") }
    var selectedInvoiceClientId by selectedInvoiceClientIdState
    // Office staff pick a driver before a driver-scoped report.
    val officeDriverReport = job.title in driverReportJobTitles && !isFieldDriver(gate.role)
    // Both date fields are required. This flag is used only in the pdf layout to decide whether to
    // draw the extra range summary.
    val pdfHasDateRange = job.fields.contains("sdate") && job.fields.contains("edate")
    // Parsed driver board; null when the JSON is missing or invalid.
    val driverBoard = remember(gate.driverBoardJson) {
        // The text is trimmed before parsing and re-parsed only when driverBoardJson changes.
        runCatching { JSONObject(gate.driverBoardJson.trim()) }.getOrNull()
    }

    // Load the driver list for office staff pickers.
    LaunchedEffect(job.title, officeDriverReport) {
        // A null result, or one without "users", gives an empty list. The picker then shows
        // "Loading drivers…" and stays disabled. Entries that are not objects are dropped.
        if (officeDriverReport) {
            val drivers = withContext(Dispatchers.IO) { parsedOfficeDrivers() }
                ?.optJSONArray("users") ?: JSONArray()
            shiftDrivers = buildList(drivers.length()) {
                for (i in 0 until drivers.length()) drivers.optJSONObject(i)?.let { add(it) }
            }
            // Defaults to the first driver only if none is picked. Setting officeDriverId here
            // triggers the driver board load below.
            if (officeDriverId.isBlank() && shiftDrivers.isNotEmpty()) {
                officeDriverId = shiftDrivers.first().opt("id")?.toString().orEmpty()
            }
        }
    }

    // Trucks for record-truck-expense and truck-cost-report.
    LaunchedEffect(job.title) {
        // For any other job registryTrucks stays empty, so truck dropdowns without an "All trucks"
        // option stay disabled.
        val truckJobs = setOf("Record truck expense", "Truck cost report")
        if (job.title in truckJobs) {
            val trucks = withContext(Dispatchers.IO) { parsedTrucks() }
                ?.optJSONArray("trucks") ?: JSONArray()
            registryTrucks = buildList(trucks.length()) {
                for (i in 0 until trucks.length()) trucks.optJSONObject(i)?.let { add(it) }
            }
        }
    }

    // Load the selected driver's board for office driver-scoped reports.
    LaunchedEffect(officeDriverId, officeDriverReport) {
        if (officeDriverReport) {
            // A blank id skips the load. Each new pick of driver fetches that driver's board.
            if (officeDriverId.isNotBlank()) gate.loadDriverBoardFor(officeDriverId)
        }
    }

    // Field drivers load their own board once for driver-scoped reports.
    LaunchedEffect(gate.driverBoardJson, job.title) {
        if (job.title in driverReportJobTitles) {
            // Because driverBoardJson is a key, the effect re-runs whenever the board text
            // changes, but it only loads while that text is empty.
            if (!officeDriverReport && gate.driverBoardJson.isEmpty()) gate.loadDriverBoard()
        }
    }

    // Load billed deliveries for invoice creation (driver: own; office: all).
    LaunchedEffect(job.title, gate.role, gate.loginUserId) {
        if (job.title == "Order invoice") {
            // A driver role with a blank login id falls back to the unfiltered endpoint. For
            // example, a field driver with id 7 requests "get_invoice_deliveries.php?driver_id=7".
            val driverOnly = isFieldDriver(gate.role) && gate.loginUserId.isNotBlank()
            val endpoint = if (driverOnly) {
                "get_invoice_deliveries.php?driver_id=${gate.loginUserId}"
            } else {
                "get_invoice_deliveries.php"
            }
            // A null result or a missing "data" array gives an empty list. invoiceReady is still
            // set, so the screen shows "No billed deliveries" instead of "Loading…".
            val root = withContext(Dispatchers.IO) { parsedInvoiceDeliveries(endpoint) }
            val rows = root?.optJSONArray("data") ?: JSONArray()
            invoiceDeliveries = buildList(rows.length()) {
                for (i in 0 until rows.length()) rows.optJSONObject(i)?.let { add(it) }
            }
            invoiceReady = true
            // An existing pick is kept. If the first row has no id, selectedDeliveryId stays ""
            // and the Open invoice button stays disabled.
            if (selectedDeliveryId.isBlank() && invoiceDeliveries.isNotEmpty()) {
                val first = invoiceDeliveries.first()
                selectedDeliveryId = first.opt("id")?.toString().orEmpty()
                // The "client" fallback applies only when client_id is present but blank. If
                // client_id is absent, opt returns null, the ifBlank is skipped, and the id
                // becomes "". The row pickers below use the same rule, so a picked row and the
                // preselected row agree.
                selectedInvoiceClientId = first.opt("client_id")?.toString()?.ifBlank {
                    first.opt("client")?.toString().orEmpty()
                }.orEmpty()
            }
        }
    }

    // Load the job's data according to its method.
    LaunchedEffect(job.title, job.method, gate.role) {
        // Keyed by title, method and role. "getq" builds the same LoadJobList action that the Load
        // button uses and runs it at once. "sales" hands loadSales three setters for the two lists
        // and the ready flag. Any other method loads nothing here.
        when (job.method) {
            "get" -> loadList(gate, listJsonState, noteState, job.path)
            "getq" -> LoadJobList(job, valuesState, gate, listJsonState, noteState)()
            "sales" -> withContext(Dispatchers.IO) { loadSales(
                { salesLocation = it },
                { salesCounty = it },
                { salesReady = it }
            ) }
        }
    }

    // Computed with staffAppBackTab in the same way as the denied-access page.
    val backTab = staffAppBackTab(gate, job)
    Page(job.title, {
        gate.route = "app"
        gate.tab = backTab
        gate.output = ""
    }) {
        when (job.method) {
            "verify" -> {
                // The pasted text is stored under "portal" in the shared map. VerifyPortalAction
                // receives valuesState and noteState, and the note is drawn below once it is
                // non-blank.
                Text(
                    "Paste portal lines: receipt then amount, one per line.",
                    color = muted,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
                Field(
                    "Portal lines",
                    values["portal"].orEmpty(),
                    { values = values + ("portal" to it) },
                    minLines = 5
                )
                // Disabled while the Gate reports busy, as are all the action buttons here.
                AppButton(
                    "Verify",
                    !gate.busy,
                    VerifyPortalAction(gate, valuesState, noteState)
                )
                if (note.isNotBlank()) {
                    Text(note, color = ink, modifier = Modifier.padding(top = 12.dp))
                }
            }
            "get" -> {
                // Three states: empty text shows "Loading…"; a response with summary fields shows
                // the dashboard view; otherwise the rows are drawn as cards.
                val rows = rowsFrom(listJson)
                val summary = staffDashboardSummaryFields(listJson)
                if (listJson.isEmpty()) {
                    Text("Loading…", color = ink)
                } else if (summary.isNotEmpty()) {
                    for ((key, value) in summary) {
                        MoneyRow(staffDashboardTitle(key), staffDashboardDetail(key), staffDashboardStatus(key, value))
                    }
                    ShopCategoryMatrix(listJson)
                    // Only the "Accounts dashboard" job gets the link to the account reports
                    // route.
                    if (job.title == "Accounts dashboard") {
                        LinkRow("Account reports — client lists and client shops PDFs", AccountReportsRouteAction(gate))
                    }
                    // Summary mode refreshes through RefreshSummaryAction, while row mode below
                    // uses RefreshRowsAction.
                    LinkRow("Refresh", RefreshSummaryAction(job, gate, listJsonState, noteState))
                } else {
                    Text(
                        "Tap a row for details. Pull again with Refresh.",
                        color = muted,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    LinkRow("Refresh", RefreshRowsAction(job, gate, listJsonState, noteState))
                    if (rows.isEmpty()) {
                        Text(friendlyApiMessage(listJson), color = ink)
                    } else {
                        for (row in rows) {
                            // Missing values become "". The invoice link passes the row's "client"
                            // field, not client_id.
                            val id = row.opt("id")?.toString().orEmpty()
                            val client = row.opt("client")?.toString().orEmpty()
                            // Only "Deliveries" rows with an id that deliveryCanInvoice accepts
                            // get an Invoice link. All other rows get a plain card.
                            if (job.title == "Deliveries" && id.isNotBlank() && deliveryCanInvoice(row)) {
                                RecordCard(cardLines(row)) {
                                    LinkRow("Invoice", OpenInvoiceAction(gate, id, client))
                                }
                            } else {
                                RecordCard(cardLines(row))
                            }
                        }
                    }
                }
            }
            "sales" -> {
                // Stays on the loading text until loadSales sets the ready flag.
                if (!salesReady) {
                    Text("Loading sales by place…", color = ink)
                } else {
                    SalesBlock("Sales by location", salesLocation)
                    SalesBlock("Sales by county", salesCounty)
                }
            }
            "getq" -> {
                // When both dates are fields, the range controls replace the per-field inputs, so
                // other fields in job.fields get no input in this case.
                if (job.fields.contains("sdate") && job.fields.contains("edate")) {
                    // A preset sets both dates in one map update, so the range never holds a mix
                    // of old and new values.
                    ReportDateRangePresets({ sdate, edate ->
                        values = values + mapOf("sdate" to sdate, "edate" to edate)
                    })
                    AppDateRangeRow(
                        sdate = values["sdate"].orEmpty(),
                        edate = values["edate"].orEmpty(),
                        onSdate = { values = values + ("sdate" to it) },
                        onEdate = { values = values + ("edate" to it) },
                        modifier = Modifier.padding(vertical = 4.dp)
                    )
                    DateRangeSummary(values)
                } else {
                    for (field in job.fields) {
                        AppFormField(
                            field,
                            values[field].orEmpty(),
                            { values = values + (field to it) },
                            Modifier.padding(vertical = 4.dp),
                            label = fieldLabel(field)
                        )
                    }
                }
                // Re-runs the same load that the effect started with the current form values.
                AppButton(
                    "Load",
                    !gate.busy,
                    LoadJobList(job, valuesState, gate, listJsonState, noteState)
                )
                val rows = rowsFrom(listJson)
                // A message appears only for a non-blank response with no rows. "Truck cost
                // summary" with status "success" reads "No truck costs in this range."; every
                // other case shows friendlyApiMessage.
                if (listJson.isNotBlank() && rows.isEmpty()) {
                    val msg = if (job.title == "Truck cost summary") {
                        val status = runCatching { JSONObject(listJson).optString("status") }.getOrNull()
                        if (status == "success") "No truck costs in this range." else friendlyApiMessage(listJson)
                    } else {
                        friendlyApiMessage(listJson)
                    }
                    Text(msg, color = ink, modifier = Modifier.padding(top = 8.dp))
                }
                for (row in rows) {
                    RecordCard(cardLines(row))
                }
                if (job.title == "Truck cost summary" && listJson.isNotBlank()) {
                    val totals = runCatching { JSONObject(listJson).optJSONObject("totals") }.getOrNull()
                    // The totals card needs a non-empty totals object and at least one row.
                    // cardLines switches to truck cost lines when totals carries any of the truck
                    // cost keys.
                    if (totals != null && totals.length() > 0 && rows.isNotEmpty()) {
                        Text(
                            "Totals",
                            color = blue,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp)
                        )
                        RecordCard(cardLines(totals))
                    }
                }
            }
            "pdf" -> {
                // Four layouts: order invoice, driver reports, truck cost report, and the generic
                // date-range form. Fleet titles count as driver reports here, but the driver
                // picker only shows for titles in driverReportJobTitles when the user is not a
                // field driver.
                val invoiceJob = job.title == "Order invoice"
                val driverReportJob = job.title in driverReportJobTitles || job.title in driverFleetReportJobTitles
                val truckCostReport = job.title == "Truck cost report"
                if (invoiceJob) {
                    // Invoice = billed delivery for one client; office and field drivers both pick a delivery here.
                    Text(
                        "An invoice is a billed delivery for that client. It is the office record " +
                            "tied to payments.",
                        color = muted,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    // Three states: not loaded, loaded with no rows, and the delivery picker.
                    if (!invoiceReady) {
                        Text("Loading…", color = ink)
                    } else if (invoiceDeliveries.isEmpty()) {
                        Text("No billed deliveries for a client.", color = ink)
                    } else {
                        Text(
                            "Delivery",
                            color = blue,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(bottom = 4.dp)
                        )
                        // Rows with a blank id are skipped, and client ids follow the same
                        // fallback as the preselection in the effect above.
                        for (opt in invoiceDeliveries) {
                            val oid = opt.opt("id")?.toString().orEmpty()
                            if (oid.isBlank()) continue
                            val oclient = opt.opt("client_id")?.toString()?.ifBlank {
                                opt.opt("client")?.toString().orEmpty()
                            }.orEmpty()
                            PickRow(
                                invoiceDeliveryPickerLabel(opt),
                                selectedDeliveryId == oid,
                                SelectDeliveryAction(oid, oclient, selectedDeliveryIdState, selectedInvoiceClientIdState)
                            )
                        }
                    }
                } else if (driverReportJob) {
                    // Draws nothing unless this is an office user on a driver-scoped report.
                    OfficeDriverPick(officeDriverReport, shiftDrivers, officeDriverId) { officeDriverId = it }
                    // From/To inline — the range is the whole report period (trips AND
                    // deliveries span the range). A same-day range is a single-day report.
                    Text(
                        "From and To set the report period (trips and deliveries). Same day = one day.",
                        color = muted,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(bottom = 4.dp)
                    )
                    ReportDateRangePresets({ sdate, edate ->
                        values = values + mapOf("sdate" to sdate, "edate" to edate)
                    })
                    AppDateRangeRow(
                        sdate = values["sdate"].orEmpty(),
                        edate = values["edate"].orEmpty(),
                        onSdate = { values = values + ("sdate" to it) },
                        onEdate = { values = values + ("edate" to it) },
                        modifier = Modifier.padding(vertical = 4.dp)
                    )
                    DateRangeSummary(values)
                    // Optional truck breakdown for the selected driver.
                    val trucks = remember(driverBoard) { driverTruckRows(driverBoard) }
                    if (trucks.isNotEmpty()) {
                        Text(
                            "Truck (optional)",
                            color = blue,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
                        )
                        PickRow("All trucks", values["truck"].orEmpty().isBlank(), { values = values + ("truck" to "") })
                        for (t in trucks) {
                            val tid = t.opt("id")?.toString().orEmpty()
                            // The label falls back from label to reg_number to "Truck <id>". Rows
                            // with a blank id are skipped after the label is built.
                            val tlabel = t.optString("label").ifBlank {
                                t.optString("reg_number").ifBlank { "Truck $tid" }
                            }
                            if (tid.isBlank()) continue
                            PickRow(tlabel, values["truck"] == tid, { values = values + ("truck" to tid) })
                        }
                    }
                } else if (truckCostReport) {
                    Text(
                        "Deliveries vs fuel, maintenance, and other expenses per truck.",
                        color = muted,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    ReportDateRangePresets({ sdate, edate ->
                        values = values + mapOf("sdate" to sdate, "edate" to edate)
                    })
                    AppDateRangeRow(
                        sdate = values["sdate"].orEmpty(),
                        edate = values["edate"].orEmpty(),
                        onSdate = { values = values + ("sdate" to it) },
                        onEdate = { values = values + ("edate" to it) },
                        modifier = Modifier.padding(vertical = 4.dp)
                    )
                    // The "All trucks" option stores "" under "truck". Options come from
                    // registryTrucks, which is loaded by the effect above.
                    StaffTruckDropdown(
                        label = "Truck (optional)",
                        selectedId = values["truck"].orEmpty(),
                        trucks = registryTrucks,
                        includeAllOption = true,
                        onSelect = { values = values + ("truck" to it) }
                    )
                } else {
                    // Other office PDFs use the shared date-range fields.
                    AppFormFieldsWithDateRange(
                        job.fields,
                        values,
                        { field, value -> values = values + (field to value) },
                        label = ::fieldLabel
                    )
                }
                // Driver report jobs already show the summary above, so it is not drawn twice.
                if (pdfHasDateRange && !driverReportJob) {
                    // For the invoice, truck cost and generic layouts, this is the only range
                    // summary. It is drawn only when the job fields include both dates.
                    DateRangeSummary(values)
                }
                // Besides not being busy, invoices need a picked delivery and office driver
                // reports need a driver. For example, an office user whose driver list is still
                // empty cannot press the button.
                AppButton(
                    if (invoiceJob) "Open invoice" else "Open report",
                    !gate.busy &&
                        (!invoiceJob || selectedDeliveryId.isNotBlank()) &&
                        (!officeDriverReport || officeDriverId.isNotBlank()),
                    MobileStaffJobScreenPdfAction(
                        invoiceJob, driverReportJob, job, gate,
                        selectedDeliveryIdState, selectedInvoiceClientIdState, valuesState,
                        officeDriverIdState
                    )
                )
            }
            else -> {
                // Every other method lands here. "Record truck expense" draws a fixed set of keys
                // (truck_id, category, date, description, amount) regardless of job.fields.
                if (job.title == "Record truck expense") {
                    Text(
                        "Fuel, maintenance, or other cost for one truck.",
                        color = muted,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    StaffTruckDropdown(
                        label = "Truck",
                        selectedId = values["truck_id"].orEmpty(),
                        trucks = registryTrucks,
                        includeAllOption = false,
                        onSelect = { values = values + ("truck_id" to it) }
                    )
                    // The map stores the lowercase category ids, not the shown names.
                    StaffExpenseCategoryDropdown(
                        selected = values["category"].orEmpty(),
                        onSelect = { values = values + ("category" to it) }
                    )
                    AppFormField(
                        "date",
                        values["date"].orEmpty(),
                        { values = values + ("date" to it) },
                        Modifier.padding(vertical = 4.dp),
                        label = "Date"
                    )
                    AppFormField(
                        "description",
                        values["description"].orEmpty(),
                        { values = values + ("description" to it) },
                        Modifier.padding(vertical = 4.dp),
                        label = "Description"
                    )
                    AppFormField(
                        "amount",
                        values["amount"].orEmpty(),
                        { values = values + ("amount" to it) },
                        Modifier.padding(vertical = 4.dp),
                        label = "Amount (KES)"
                    )
                } else {
                    AppFormFieldsWithDateRange(
                        job.fields,
                        values,
                        { field, value -> values = values + (field to value) },
                        label = ::fieldLabel
                    )
                    if (job.fields.contains("sdate") && job.fields.contains("edate")) {
                        DateRangeSummary(values)
                    }
                }
                // "ops" jobs are labelled "Run" and all others "Save". SubmitLauncher receives the
                // whole valuesState.
                AppButton(
                    if (job.method == "ops") "Run" else "Save",
                    !gate.busy,
                    SubmitLauncher(gate, job, valuesState)
                )
                // gate.output is cleared by openStaffJob and by the back action, so only the
                // result of this visit shows.
                if (gate.output.isNotBlank()) {
                    Text(
                        gate.output,
                        color = ink,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(top = 12.dp)
                    )
                }
            }
        }
    }
}

// Adds or replaces one entry in the job form's field map.
internal fun setField(fields: MutableState<Map<String, String>>, key: String, value: String) {
    // The whole map is replaced so Compose sees a new value. An existing key is overwritten.
    fields.value = fields.value + (key to value)
}

// Fetches the list at the given path off the main thread, then publishes it and clears the note.
internal fun loadList(gate: Gate, listJson: MutableState<String>, note: MutableState<String>, path: String) {
    gate.run {
        val raw = Api.get(path)
        // Posting to the main Looper makes both state writes happen together on the main thread.
        // The trailing "" is the lambda's result given back to gate.run.
        Handler(Looper.getMainLooper()).post {
            listJson.value = raw
            note.value = ""
        }
        ""
    }
}

// Driver dropdown built from the shift's drivers; shown only when visible.
@Composable
fun OfficeDriverPick(
    visible: Boolean,
    shiftDrivers: List<JSONObject>,
    selectedId: String,
    onSelect: (String) -> Unit
) {
    // Returns before any remember call, so a hidden picker keeps no state.
    if (!visible) return
    val opts = remember(shiftDrivers) {
        shiftDrivers.mapNotNull { d: JSONObject ->
            val id = d.opt("id")?.toString().orEmpty()
            if (id.isBlank()) return@mapNotNull null
            val fn = d.optString("first_name").trim()
            val ln = d.optString("last_name").trim()
            // Blank name parts are dropped, and a role is appended with its first letter
            // capitalised. For example, first name "A", last name "B" and role "driver" give "A B
            // · Driver". A driver with no names shows "Driver <id>".
            var name = listOf(fn, ln).filter { it.isNotBlank() }.joinToString(" ")
            if (name.isBlank()) name = "Driver $id"
            val role = d.optString("role").trim()
            if (role.isNotBlank()) {
                val cap = role.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
                name = "$name · $cap"
            }
            id to name
        }
    }
    // Passed positionally as placeholder and enabled, so the picker stays disabled until drivers
    // exist.
    StaffDriverDropdown(
        label = "Driver",
        selectedId = selectedId,
        options = opts,
        onSelect = onSelect,
        if (opts.isEmpty()) "Loading drivers…" else "Select driver",
        opts.isNotEmpty()
    )
}

// Generic read-only picker over (id, name) pairs; also backs the truck and category pickers.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StaffDriverDropdown(
    label: String,
    selectedId: String,
    options: List<Pair<String, String>>,
    onSelect: (String) -> Unit,
    placeholder: String = "Select driver",
    enabled: Boolean = true,
) {
    var expanded by remember { mutableStateOf(false) }
    // Shows the placeholder when nothing is selected or when the selected id is not among the
    // options, for example before the list has loaded.
    val display = remember(selectedId, options) {
        if (selectedId.isBlank()) placeholder else options.firstOrNull { it.first == selectedId }?.second ?: placeholder
    }
    // Expansion requests are ignored while disabled.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { if (enabled) expanded = it },
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
    ) {
        // Read-only with a no-op onValueChange, so the text only changes through a menu pick. The
        // disabled colours keep the placeholder readable while loading.
        OutlinedTextField(
            value = display,
            onValueChange = {},
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            enabled = enabled,
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            colors = OutlinedTextFieldDefaults.colors(
                disabledTextColor = ink,
                focusedBorderColor = blue,
                unfocusedBorderColor = line,
                disabledBorderColor = line,
                focusedLabelColor = blue,
                disabledLabelColor = muted,
            ),
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // A pick calls onSelect and closes the menu. The shown text comes from the caller's
            // selectedId, not from local state.
            options.forEach { (id, name) ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = {
                        onSelect(id)
                        expanded = false
                    },
                )
            }
        }
    }
}

@Composable
fun StaffTruckDropdown(
    label: String,
    selectedId: String,
    trucks: List<JSONObject>,
    includeAllOption: Boolean,
    onSelect: (String) -> Unit,
) {
    // With includeAllOption, the "" id labelled "All trucks" comes first. Trucks with a blank id
    // are dropped, and the rest show reg_number or "Truck <id>".
    val options = remember(trucks, includeAllOption) {
        buildList {
            if (includeAllOption) add("" to "All trucks")
            trucks.forEach { truck ->
                val id = truck.opt("id")?.toString().orEmpty()
                if (id.isNotBlank()) {
                    val reg = truck.optString("reg_number").trim()
                    add(id to reg.ifBlank { "Truck $id" })
                }
            }
        }
    }
    StaffDriverDropdown(
        label = label,
        selectedId = selectedId,
        options = options,
        onSelect = onSelect,
        placeholder = when {
            // With includeAllOption the list is never empty, so "Loading trucks…" and the disabled
            // state only occur for the plain truck picker with no trucks loaded.
            options.isEmpty() -> "Loading trucks…"
            includeAllOption -> "All trucks"
            else -> "Select truck"
        },
        enabled = options.isNotEmpty(),
    )
}

@Composable
fun StaffExpenseCategoryDropdown(
    selected: String,
    onSelect: (String) -> Unit,
) {
    // Three fixed options. The stored value is the lowercase id, while the menu shows the
    // capitalised name.
    StaffDriverDropdown(
        label = "Category",
        selectedId = selected,
        options = listOf(
            "fuel" to "Fuel",
            "maintenance" to "Maintenance",
            "other" to "Other",
        ),
        onSelect = onSelect,
        placeholder = "Select category",
        enabled = true,
    )
}
