package ke.co.puresafe.android

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Staff job page: remembered form state, background loads and the content for each job method.
@Composable
fun MobileStaffJobScreen(gate: Gate) {
    // With no job selected, nothing is drawn.
    val job = gate.job ?: return
    // Clients skip the staff role check. Any other role not allowed this job gets only a message
    // and a back action.
    if (gate.role != "client" && !staffJobAllowed(gate.role, job)) {
        Page(job.title, {
            gate.route = "app"
            // Back takes the same tab as the main page back action at 154.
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

    // All per-job state is keyed on job.title, so opening a different job starts from empty state.
    var listJson by remember(job.title) { mutableStateOf("") }
    var note by remember(job.title) { mutableStateOf("") }
    var salesLocation by remember(job.title) { mutableStateOf(listOf<SalesLine>()) }
    var salesCounty by remember(job.title) { mutableStateOf(listOf<SalesLine>()) }
    var salesReady by remember(job.title) { mutableStateOf(false) }
    var officeDriverId by remember(job.title) { mutableStateOf("") }
    var shiftDrivers by remember(job.title) { mutableStateOf(listOf<JSONObject>()) }
    var registryTrucks by remember(job.title) { mutableStateOf(listOf<JSONObject>()) }
    // Keyed on the job, the seed and both report dates. A change to any of them rebuilds the map
    // from the seed and throws away what the user typed.
    var values by remember(job.title, gate.jobSeed, gate.reportSdate, gate.reportEdate) {
        val initial = mutableMapOf<String, String>()
        val seed = runCatching { JSONObject(gate.jobSeed) }.getOrNull()
        for (field in job.fields) {
            // JSONObject.opt gives JSONObject.NULL for an explicit JSON null, and its toString is
            // "null", so that text is dropped along with blanks. Every field in job.fields gets a
            // key; a missing or unreadable seed leaves each one "".
            initial[field] = seed?.opt(field)?.toString()?.takeIf { it.isNotBlank() && it != "null" }
                .orEmpty()
        }
        if (job.title == "Verify signup code" && initial["userID"].isNullOrBlank()) {
            initial["userID"] = gate.loginUserId
        }
        // Field drivers always get their own id here, overriding any driver_id from the seed.
        if (job.title in driverReportJobTitles && isFieldDriver(gate.role)) {
            initial["driver_id"] = gate.loginUserId
        }
        // Runs after seeding and the user-id defaults, so date values it writes are the ones that
        // show.
        fillReportJobDates(gate, initial, job.fields)
        // An immutable snapshot. Every edit below replaces it with values + (key to text), so
        // Compose sees a new state object and recomposes.
        mutableStateOf(initial.toMap())
    }
    var invoiceDeliveries by remember(job.title) { mutableStateOf(listOf<JSONObject>()) }
    var invoiceReady by remember(job.title) { mutableStateOf(false) }
    // Delivery picked on Order invoice.
    var selectedDeliveryId by remember(job.title) { mutableStateOf("") }
    var selectedInvoiceClientId by remember(job.title) { mutableStateOf("") }
    // Office staff pick a driver before a driver-scoped report.
    val officeDriverReport = job.title in driverReportJobTitles && !isFieldDriver(gate.role)
    val pdfHasDateRange = job.fields.contains("sdate") && job.fields.contains("edate")
    // Parsed driver board; null when the JSON is missing or invalid.
    val driverBoard = remember(gate.driverBoardJson) {
        // Trimmed before parsing. Blank or invalid JSON gives null, which driverTruckRows receives
        // as is.
        runCatching { JSONObject(gate.driverBoardJson.trim()) }.getOrNull()
    }

    // Load the driver list for office staff pickers.
    LaunchedEffect(job.title, officeDriverReport) {
        if (officeDriverReport) {
            val drivers = withContext(Dispatchers.IO) { parsedOfficeDrivers() }
                ?.optJSONArray("users") ?: JSONArray()
            shiftDrivers = buildList(drivers.length()) {
                for (i in 0 until drivers.length()) drivers.optJSONObject(i)?.let { add(it) }
            }
            // Defaults to the first driver only if none is picked. Setting officeDriverId here
            // triggers the board load at 103.
            if (officeDriverId.isBlank() && shiftDrivers.isNotEmpty()) {
                officeDriverId = shiftDrivers.first().opt("id")?.toString().orEmpty()
            }
        }
    }

    // Trucks for record-truck-expense and truck-cost-report.
    LaunchedEffect(job.title) {
        // Titles must match exactly; other jobs leave registryTrucks empty.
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
            if (officeDriverId.isNotBlank()) loadDriverBoardFor(gate, officeDriverId)
        }
    }

    // Field drivers load their own board once for driver-scoped reports.
    LaunchedEffect(gate.driverBoardJson, job.title) {
        if (job.title in driverReportJobTitles) {
            if (!officeDriverReport && gate.driverBoardJson.isEmpty()) loadDriverBoard(gate)
        }
    }

    // Load billed deliveries for invoice creation (driver: own; office: all).
    LaunchedEffect(job.title, gate.role, gate.loginUserId) {
        if (job.title == "Order invoice") {
            val driverOnly = isFieldDriver(gate.role) && gate.loginUserId.isNotBlank()
            // Drivers without a login id fall back to the unfiltered endpoint.
            val endpoint = if (driverOnly) {
                "get_invoice_deliveries.php?driver_id=${gate.loginUserId}"
            } else {
                "get_invoice_deliveries.php"
            }
            val root = withContext(Dispatchers.IO) { parsedInvoiceDeliveries(endpoint) }
            val rows = root?.optJSONArray("data") ?: JSONArray()
            invoiceDeliveries = buildList(rows.length()) {
                for (i in 0 until rows.length()) rows.optJSONObject(i)?.let { add(it) }
            }
            // Set even when the fetch fails and rows come back empty. The page then shows "No
            // billed deliveries" instead of loading forever.
            invoiceReady = true
            // Preselects the first delivery only when nothing is picked yet, so a user's choice
            // survives a reload.
            if (selectedDeliveryId.isBlank() && invoiceDeliveries.isNotEmpty()) {
                val first = invoiceDeliveries.first()
                selectedDeliveryId = first.opt("id")?.toString().orEmpty()
                // The "client" fallback applies only when client_id is present but blank. If
                // client_id is absent, opt returns null, the ifBlank is skipped, and the id
                // becomes "". Row pickers at 312 use the same rule, so a picked row and the
                // preselected row agree.
                selectedInvoiceClientId = first.opt("client_id")?.toString()?.ifBlank {
                    first.opt("client")?.toString().orEmpty()
                }.orEmpty()
            }
        }
    }

    // Load the job's data according to its method.
    LaunchedEffect(job.title, job.method, gate.role) {
        // Methods other than get, getq and sales load nothing on entry.
        when (job.method) {
            "get" -> withContext(Dispatchers.IO) { loadList(job, { listJson = it }) }
            "getq" -> withContext(Dispatchers.IO) { loadValues(job, values) { listJson = it } }
            "sales" -> withContext(Dispatchers.IO) { loadSales(
                { salesLocation = it },
                { salesCounty = it },
                { salesReady = it }
            ) }
        }
    }

    val backTab = staffAppBackTab(gate, job)
    Page(job.title, {
        gate.route = "app"
        gate.tab = backTab
        gate.output = ""
    }) {
        when (job.method) {
            "verify" -> {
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
                AppButton(
                    "Verify",
                    !gate.busy,
                    { verifyAction(gate, { values }, { note = it }) }
                )
                if (note.isNotBlank()) {
                    Text(note, color = ink, modifier = Modifier.padding(top = 12.dp))
                }
            }
            "get" -> {
                val rows = rowsFrom(listJson)
                val summary = summaryFields(listJson)
                // An empty listJson means nothing has arrived yet. A non-empty summary switches to
                // the dashboard layout instead of row cards.
                if (listJson.isEmpty()) {
                    Text("Loading…", color = ink)
                } else if (summary.isNotEmpty()) {
                    for ((key, value) in summary) {
                        MoneyRow(staffDashboardTitle(key), staffDashboardDetail(key), staffDashboardStatus(key, value))
                    }
                    ShopCategoryMatrix(listJson)
                    if (job.title == "Accounts dashboard") {
                        LinkRow("Account reports — client lists and client shops PDFs", accountReportsAction(gate))
                    }
                    LinkRow("Refresh", refreshFromList(job, gate, listJson, { listJson = it }, { note = it }))
                } else {
                    Text(
                        "Tap a row for details. Pull again with Refresh.",
                        color = muted,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    LinkRow("Refresh", refreshFromEmpty(job, gate, listJson, { listJson = it }, { note = it }))
                    if (rows.isEmpty()) {
                        Text(friendlyApiMessage(listJson), color = ink)
                    } else {
                        for (row in rows) {
                            val id = row.opt("id")?.toString().orEmpty()
                            val client = row.opt("client")?.toString().orEmpty()
                            // Only Deliveries rows with an id that deliveryCanInvoice accepts get
                            // the extra card content; all other rows are plain cards.
                            if (job.title == "Deliveries" && id.isNotBlank() && deliveryCanInvoice(row)) {
                                RecordCard(cardLines(row)) {
                                    deliveryCardContent(gate, id, client)
                                }
                            } else {
                                RecordCard(cardLines(row))
                            }
                        }
                    }
                }
            }
            "sales" -> {
                if (!salesReady) {
                    Text("Loading sales by place…", color = ink)
                } else {
                    SalesBlock("Sales by location", salesLocation)
                    SalesBlock("Sales by county", salesCounty)
                }
            }
            "getq" -> {
                // The range picker needs both sdate and edate. A job with only one of them gets
                // plain fields for each.
                if (job.fields.contains("sdate") && job.fields.contains("edate")) {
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
                AppButton(
                    "Load",
                    !gate.busy,
                    { loadAction(job, { values }, gate, { listJson = it }, { note = it }) }
                )
                val rows = rowsFrom(listJson)
                // A blank listJson means not yet loaded, so no message appears. Text with no rows
                // is shown as an API message.
                if (listJson.isNotBlank() && rows.isEmpty()) {
                    val msg = if (job.title == "Truck cost summary") {
                        // For this job a success status with no rows means an empty range, not an
                        // error. Unparsable text falls through to friendlyApiMessage.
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
                    // Totals appear only alongside at least one row and only if the object has
                    // keys.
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
                val invoiceJob = job.title == "Order invoice"
                // This includes fleet report titles. officeDriverReport covers only
                // driverReportJobTitles, so fleet reports never require a picked driver.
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
                        for (opt in invoiceDeliveries) {
                            val oid = opt.opt("id")?.toString().orEmpty()
                            // Rows without an id cannot be picked and are skipped.
                            if (oid.isBlank()) continue
                            val oclient = opt.opt("client_id")?.toString()?.ifBlank {
                                opt.opt("client")?.toString().orEmpty()
                            }.orEmpty()
                            PickRow(
                                invoiceDeliveryPickerLabel(opt),
                                selectedDeliveryId == oid,
                                pickDeliveryAction(
                                    oid, oclient,
                                    { selectedDeliveryId = it },
                                    { selectedInvoiceClientId = it }
                                )
                            )
                        }
                    }
                } else if (driverReportJob) {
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
                        // A blank truck value stands for all trucks, and it is the default.
                        PickRow("All trucks", values["truck"].orEmpty().isBlank(), { values = values + ("truck" to "") })
                        for (t in trucks) {
                            val tid = t.opt("id")?.toString().orEmpty()
                            // Label falls back from label to reg_number to "Truck <id>", e.g.
                            // "Truck 7". Rows with a blank id are skipped just after.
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
                    StaffTruckDropdown(
                        label = "Truck (optional)",
                        value = values["truck"].orEmpty(),
                        trucks = registryTrucks,
                        includeAll = true,
                        onChange = { values = values + ("truck" to it) }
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
                // Driver report jobs already show the summary at 346, so it is not drawn twice.
                if (pdfHasDateRange && !driverReportJob) {
                    DateRangeSummary(values)
                }
                // Invoices need a picked delivery, and office driver reports need a picked driver,
                // before the button enables.
                AppButton(
                    if (invoiceJob) "Open invoice" else "Open report",
                    !gate.busy &&
                        (!invoiceJob || selectedDeliveryId.isNotBlank()) &&
                        (!officeDriverReport || officeDriverId.isNotBlank()),
                    openAction(
                        invoiceJob, driverReportJob, job, gate,
                        { selectedDeliveryId }, { selectedInvoiceClientId }, { values },
                        { officeDriverId }
                    )
                )
            }
            else -> {
                if (job.title == "Record truck expense") {
                    Text(
                        "Fuel, maintenance, or other cost for one truck.",
                        color = muted,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    StaffTruckDropdown(
                        label = "Truck",
                        value = values["truck_id"].orEmpty(),
                        trucks = registryTrucks,
                        includeAll = false,
                        onChange = { values = values + ("truck_id" to it) }
                    )
                    StaffExpenseCategoryDropdown(
                        value = values["category"].orEmpty(),
                        onChange = { values = values + ("category" to it) }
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
                // Method "ops" is labelled Run; every other method here saves.
                AppButton(
                    if (job.method == "ops") "Run" else "Save",
                    !gate.busy,
                    { runAction(gate, job, { values }, { gate.output = it }) }
                )
                // gate.output is shared across jobs. Both back actions clear it so the next job
                // starts without the old result.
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
