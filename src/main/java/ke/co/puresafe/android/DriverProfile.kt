/*
 * Builds the driver and office screens for trips, deliveries and period reports from a JSON board
 * fetched from the server. Network calls run on plain background threads and post their results to
 * the main looper, where they write Gate fields (driverBoardJson, output, busy) that the
 * composables read. Driver actions go through driverApiPost, which sets busy, posts form fields,
 * shows the reply message and then reloads the board, so the panels redraw from fresh JSON. Report
 * panels keep a From/To pair in Compose state, mirror it into gate.reportSdate/reportEdate and
 * persist it, and report links pass those dates and an optional driver id on to the report action.
 */
package ke.co.puresafe.android

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color

/** Driver id from the gate, falling back to the login user id when blank or "0". */
fun Gate.driverUserId(): String {
    val id = userId
    // A userId of "0" counts as unset, the same as null or blank: "0" gives loginUserId, while
    // "17" stays "17".
    return if (id.isNullOrBlank() || id == "0") loginUserId else id
}

/**
 * Only the resolved values driver and admin get fixed labels. Any other resolved role has its
 * first letter upper-cased, so "accountant" becomes "Accountant", and a blank resolved role shows
 * as "Staff".
 */
fun staffRoleDisplay(role: String): String =
    when (staffResolveRole(role)) {
        "driver" -> "Driver"
        "admin" -> "Admin"
        else -> staffResolveRole(role).replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase() else c.toString() }
            .ifBlank { "Staff" }
    }

/** Staff snapshot from the last driver board load. */
fun fieldStaffProfile(gate: Gate): JSONObject? =
    try {
        // Any parse failure, including an empty board string, gives null instead of throwing. A
        // board without a profile object also gives null.
        JSONObject(gate.driverBoardJson.trim()).optJSONObject("profile")
    } catch (_: Throwable) { null }

/**
 * Runs one form POST off the main thread and reports back on it. busy stays true from this call
 * until the posted block runs, and the panels use that to disable their buttons. onDone gets true
 * only when the reply parses as JSON whose status is exactly "success".
 */
fun Gate.driverApiPost(path: String, fields: Map<String, String>, onDone: (Boolean) -> Unit = {}) {
    busy = true
    Thread {
        // A thrown network exception becomes an error JSON string, so the message and status
        // parsing below handle both cases the same way.
        val raw = try { Api.postRaw(path, fields) } catch (e: Exception) {
            JSONObject().put("status", "error").put("message", e.message ?: "Could not reach the server.").toString()
        }
        val msg = friendlyApiMessage(raw)
        // A reply that is not JSON counts as a failure instead of crashing the worker thread.
        val ok = try {
            JSONObject(raw.trim()).optString("status") == "success"
        } catch (_: Throwable) { false }
        // Gate fields are written on the main looper, where Compose reads them. onDone runs last,
        // after busy is cleared and the message is set.
        Handler(Looper.getMainLooper()).post {
            output = msg
            busy = false
            onDone(ok)
        }
    }.start()
}

/**
 * The board is reloaded after the POST whatever the outcome, because the callback ignores the
 * success flag. The reload then shows the new trip state or the unchanged one.
 */
internal fun startTrip(gate: Gate, truckId: String) =
    gate.driverApiPost("driver_start_trip.php", mapOf("driver_id" to gate.driverUserId(), "truck_id" to truckId)) { gate.loadDriverBoard() }

/**
 * Litres are only trimmed here. The panel has already checked that the text parses as a positive
 * number before enabling Save.
 */
internal fun saveDelivery(gate: Gate, tripId: String, shopId: String, litres: String) =
    gate.driverApiPost(
        "driver_save_delivery.php",
        mapOf("driver_id" to gate.driverUserId(), "trip_id" to tripId, "shop_id" to shopId, "litres" to litres.trim()),
    ) { gate.loadDriverBoard() }

/**
 * End trip sends only driver and trip ids. Any litres still on the truck are left for the server
 * to handle.
 */
internal fun endTrip(gate: Gate, tripId: String) =
    gate.driverApiPost("driver_end_trip.php", mapOf("driver_id" to gate.driverUserId(), "trip_id" to tripId)) { gate.loadDriverBoard() }

fun Gate.loadDriverBoard() {
    // Resolves the driver id via driverUserId, so a blank or "0" gate userId loads the board for
    // the login user.
    loadDriverBoardFor(driverUserId())
}

/**
 * A blank id skips the request entirely, and driverBoardJson keeps its old value.
 */
fun Gate.loadDriverBoardFor(driverId: String) {
    if (driverId.isBlank()) return
    Thread {
        val raw = try {
            Api.postRaw("driver_trip_board.php", mapOf("driver_id" to driverId))
        } catch (e: Exception) {
            JSONObject().put("status", "error").put("message", e.message ?: "Network error").toString()
        }
        // The raw reply is stored unparsed. Each panel parses it again in a remember keyed on this
        // string.
        Handler(Looper.getMainLooper()).post { driverBoardJson = raw }
    }.start()
}

/**
 * Prefers delivery_history, but an empty array there falls through to recent_deliveries. A null
 * board or a board with neither key gives an empty array, so callers can always call length().
 */
fun driverHistoryRows(board: JSONObject?): JSONArray =
    board?.optJSONArray("delivery_history")?.takeIf { it.length() > 0 }
        ?: board?.optJSONArray("recent_deliveries")
        ?: JSONArray()

fun driverTruckRows(board: JSONObject?): List<JSONObject> {
    val arr = board?.optJSONArray("driver_trucks") ?: return emptyList()
    // Entries that are not objects are dropped by mapNotNull, so the list can be shorter than the
    // JSON array.
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
}

/**
 * The label falls back from label to reg_number to "Truck <id>". For example, {id:5, label:"",
 * reg_number:""} gives "Truck 5", and a row with no id gives "Truck " with a trailing space.
 */
fun driverTruckLabel(row: JSONObject): String {
    val id = row.opt("id")?.toString().orEmpty()
    return row.optString("label").ifBlank { row.optString("reg_number").ifBlank { "Truck $id" } }
}

/**
 * Returns the first assigned_loads entry whose truck_id, in its string form, equals truckId. A
 * blank id, a null board or a missing array gives null, which the trip panel shows as no load
 * assigned.
 */
private fun assignedLoadForTruck(board: JSONObject?, truckId: String): JSONObject? {
    if (truckId.isBlank()) return null
    val arr = board?.optJSONArray("assigned_loads") ?: return null
    for (i in 0 until arr.length()) {
        val ld = arr.optJSONObject(i) ?: continue
        if (ld.opt("truck_id")?.toString() == truckId) return ld
    }
    return null
}

@Composable
fun DriverHomePanel(gate: Gate) {
    // Loads the board on first composition only when nothing is cached. An existing string, even
    // an error reply, is reused as it is.
    LaunchedEffect(Unit) { if (gate.driverBoardJson.isEmpty()) gate.loadDriverBoard() }
    // Parsing is keyed on the raw string, so it reruns only when a new reply is stored. Invalid
    // JSON gives null and the Loading text.
    val board = remember(gate.driverBoardJson) {
        runCatching { JSONObject(gate.driverBoardJson.trim()) }.getOrNull()
    }
    val summary = board?.optJSONObject("summary")
    val history = remember(board) { driverHistoryRows(board) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        cardShell {
            if (board != null && gate.driverBoardJson.isNotEmpty()) {
                val pending = summary?.optInt("pending_total") ?: 0
                val approvedToday = summary?.optInt("approved_today") ?: 0
                val litresToday = summary?.optDouble("litres_today") ?: 0.0
                Text("Today", color = blue, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // The delivered-today line appears only when approved_today is positive. Litres
                // are truncated by toLong, so 1249.7 shows as 1249 L.
                if (approvedToday > 0) {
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
                // Draws at most the first 40 history rows and skips entries that are not objects.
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
    // Each job from driverDeliveryRecordJobs becomes one link row, with OpenJobAction built from
    // this gate and that job.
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
            LinkRow(job.title, OpenJobAction(gate, job))
        }
    }
}

@Composable
fun DriverReportsPanel(gate: Gate) {
    LaunchedEffect(Unit) { ensureReportDatesInitialized(gate) }
    // The local state is recreated whenever gate.reportSdate changes, seeded from it. The effect
    // below also copies non-blank gate values in, so a change made elsewhere reaches the pickers.
    val rangeStart = remember(gate.reportSdate) { mutableStateOf(gate.reportSdate) }
    val rangeEnd = remember(gate.reportEdate) { mutableStateOf(gate.reportEdate) }
    LaunchedEffect(gate.reportSdate, gate.reportEdate) {
        if (gate.reportSdate.isNotBlank()) setRangeStart(rangeStart, gate.reportSdate)
        if (gate.reportEdate.isNotBlank()) setRangeEnd(rangeEnd, gate.reportEdate)
    }
    // Every distinct date pair is written back to gate and the session is persisted, keeping both
    // copies in step. This also runs once on first composition with the seeded values.
    LaunchedEffect(readRangeStart(rangeStart), readRangeEnd(rangeEnd)) {
        gate.reportSdate = readRangeStart(rangeStart)
        gate.reportEdate = readRangeEnd(rangeEnd)
        gate.persistSession()
    }
    // The summary map is rebuilt only when either date changes, so DateRangeSummary gets a stable
    // argument between edits.
    val rangeSummary = remember(readRangeStart(rangeStart), readRangeEnd(rangeEnd)) {
        mapOf("sdate" to readRangeStart(rangeStart), "edate" to readRangeEnd(rangeEnd))
    }
    val jobs = driverReportJobs(gate)
    // Field drivers report on their own id, so no driver is picked here.
    val noOfficeDriver = remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth()) {
        cardShell {
            Text("Reports", color = blue, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("Today, This week, This month, or Past 45 days. Trip duration and Delivery times use the times captured when the driver starts a trip, saves a drop, and ends the trip.", color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp, bottom = 8.dp))
            // The handlers are remembered per state object, so the lambdas keep their identity
            // across recompositions. A preset writes both ends through one callback.
            ReportDateRangePresets(remember(rangeStart, rangeEnd) { presetHandler(rangeStart, rangeEnd) })
            AppDateRangeRow(
                sdate = readRangeStart(rangeStart),
                edate = readRangeEnd(rangeEnd),
                onSdate = remember(rangeStart) { rangeStartChanged(rangeStart) },
                onEdate = remember(rangeEnd) { rangeEndChanged(rangeEnd) },
            )
            DateRangeSummary(rangeSummary)
        }
        Spacer(Modifier.height(12.dp))
        cardShell {
            if (jobs.isEmpty()) Text("No reports available.", color = muted, fontSize = 13.sp)
            else jobs.forEach { job ->
                LinkRow(job.title, OfficeDriverReportAction(job, gate, rangeStart, rangeEnd, noOfficeDriver))
            }
        }
    }
}

/**
 * Plain getters, so Compose records a read of the state wherever they are called during
 * composition.
 */
internal fun readRangeStart(state: MutableState<String>): String = state.value

internal fun readRangeEnd(state: MutableState<String>): String = state.value

/**
 * Returns a callback that writes both ends of a preset range, start first, then end.
 */
internal fun presetHandler(rangeStart: MutableState<String>, rangeEnd: MutableState<String>): (String, String) -> Unit =
    { s, e -> setRangeStart(rangeStart, s); setRangeEnd(rangeEnd, e) }

/**
 * Wraps setRangeStart as a single-argument callback for the date row.
 */
internal fun rangeStartChanged(rangeStart: MutableState<String>): (String) -> Unit = { setRangeStart(rangeStart, it) }

/**
 * Wraps setRangeEnd as a single-argument callback for the date row.
 */
internal fun rangeEndChanged(rangeEnd: MutableState<String>): (String) -> Unit = { setRangeEnd(rangeEnd, it) }

fun openDriverPeriodReport(
    gate: Gate,
    job: Job,
    sdate: String,
    edate: String,
    officeDriverId: String = ""
) {
    // Fills the gate dates if they are unset before they are used as fallbacks below.
    ensureReportDatesInitialized(gate)
    // Each date falls back from the argument to the stored gate value, then start falls back to
    // today and end to start. So blank arguments with blank gate dates give a one-day report where
    // start = end = today.
    val start = sdate.ifBlank { gate.reportSdate }.ifBlank { todayApiDate() }
    val end = edate.ifBlank { gate.reportEdate }.ifBlank { start }
    // Since end copies start, this is reached only when todayApiDate itself returns blank.
    if (start.isBlank() || end.isBlank()) {
        gate.output = "Set From and To first."
        return
    }
    // isFieldDriver is checked on gate.role, and every other role is treated as office staff, who
    // must pass officeDriverId.
    val officeDriver = !isFieldDriver(gate.role)
    // Field drivers always report on their own id
    val filterDriverId = if (officeDriver) officeDriverId else gate.loginUserId
    // Only titles listed in driverReportJobTitles require a driver. Other reports go ahead without
    // driver_id.
    if (job.title in driverReportJobTitles && filterDriverId.isBlank()) {
        gate.output = "Select a driver first."
        return
    }
    // period is derived from the two dates by reportPeriodForDates and sent with them.
    val params = mutableMapOf(
        "sdate" to start,
        "edate" to end,
        "period" to reportPeriodForDates(start, end)
    )
    if (filterDriverId.isNotBlank()) {
        // driver_id is added only when the job declares that field, except that a field driver's
        // Driver trips report always gets it.
        if (job.fields.contains("driver_id") || (!officeDriver && job.title == "Driver trips")) {
            params["driver_id"] = filterDriverId
        }
    }
    val url = pdfUrl(job.path, params)
    // Opening the document and clearing output are posted to the main looper, so this function can
    // be called from any thread.
    Handler(Looper.getMainLooper()).post {
        gate.openDoc(url)
        gate.output = ""
    }
}

@Composable
fun OfficeDriverReportsPanel(gate: Gate) {
    LaunchedEffect(Unit) { ensureReportDatesInitialized(gate) }
    // Same mirroring as in the driver panel, through property delegates. The State objects are
    // also kept so they can be handed to the report actions.
    val sdateState = remember(gate.reportSdate) { mutableStateOf(gate.reportSdate) }
    var sdate by sdateState
    val edateState = remember(gate.reportEdate) { mutableStateOf(gate.reportEdate) }
    var edate by edateState
    LaunchedEffect(gate.reportSdate, gate.reportEdate) {
        if (gate.reportSdate.isNotBlank()) sdate = gate.reportSdate
        if (gate.reportEdate.isNotBlank()) edate = gate.reportEdate
    }
    // Every distinct pair is copied to gate and persisted, including the first composition.
    LaunchedEffect(sdate, edate) {
        gate.reportSdate = sdate
        gate.reportEdate = edate
        gate.persistSession()
    }
    val dateFilter = remember(sdate, edate) { mapOf("sdate" to sdate, "edate" to edate) }
    val jobs = officeDriverReportJobs(gate)
    // The driver picker and driver list are needed only when at least one job title is a
    // driver-specific report.
    val needsDriver = jobs.any { it.title in driverReportJobTitles }
    // Account reports appear if any job is marked by method or title and staffJobAllowed accepts
    // it for this role.
    val hasAccountReports = jobs.any {
        (it.method == "accountreports" || it.title == "Account reports") && staffJobAllowed(gate.role, it)
    }
    var shiftDrivers by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val officeDriverIdState = remember { mutableStateOf("") }
    var officeDriverId by officeDriverIdState

    // Fetches drivers only when needed. Parsing runs on the IO dispatcher, and the result is
    // assigned back on the effect's own context.
    LaunchedEffect(needsDriver) {
        if (!needsDriver) return@LaunchedEffect
        val parsed = withContext(Dispatchers.IO) { parsedOfficeDrivers() }
        val users = parsed?.optJSONArray("users")
        // Users are kept only when their lowercased role resolves to driver. A missing users array
        // gives an empty list.
        shiftDrivers = users?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .filter { staffResolveRole(it.optString("role").lowercase()) == "driver" }
        } ?: emptyList()
        // Preselect the first driver when none is chosen yet
        if (officeDriverId.isBlank() && shiftDrivers.isNotEmpty()) {
            // Uses the first driver's id as a string. A driver without an id leaves the selection
            // blank, and the hint below stays visible.
            officeDriverId = shiftDrivers[0].opt("id")?.toString().orEmpty()
        }
    }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        cardShell {
            Text(
                "Reports",
                color = blue,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Today, This week, This month, or Past 45 days. PDFs for your role read the live database. Client invoices stay on billed deliveries.",
                color = muted,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
            )
            // A preset sets both dates, which triggers the write-back effect above.
            ReportDateRangePresets(
                onRange = { s, e ->
                    sdate = s
                    edate = e
                },
            )
            AppDateRangeRow(
                sdate = sdate,
                edate = edate,
                onSdate = { value ->
                    sdate = value
                },
                onEdate = { value ->
                    edate = value
                },
            )
            DateRangeSummary(dateFilter)
        }
        Spacer(Modifier.height(12.dp))

        // The picker card is shown only when some job needs a driver. Its selection feeds
        // officeDriverIdState, which the report actions receive.
        if (needsDriver) {
            cardShell {
                OfficeDriverPick(
                    true,
                    shiftDrivers = shiftDrivers,
                    selectedId = officeDriverId,
                    onSelect = { officeDriverId = it },
                )
            }
            Spacer(Modifier.height(12.dp))
        }

        val truckExpenseJob = recordTruckExpenseJob()
        // The expense card needs all three checks: the role resolves to accountant, the job
        // exists, and staffJobAllowed accepts it.
        if (staffResolveRole(gate.role) == "accountant" && truckExpenseJob != null && staffJobAllowed(gate.role, truckExpenseJob)) {
            cardShell {
                Text(
                    "Record truck expense",
                    color = blue,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "Fuel, maintenance, or other cost for one truck. Save stores it in the database. Litres on the truck cost report come from the deliveries the driver saved.",
                    color = muted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
                )
                // Opens the entry form instead of loading a PDF.
                LinkRow(label = "Record truck expense") { openStaffJob(gate, truckExpenseJob) }
            }
            Spacer(Modifier.height(12.dp))
        }

        cardShell {
            // The empty message shows only when there is neither an ordinary job nor an allowed
            // account report.
            if (jobs.isEmpty() && !hasAccountReports) {
                Text("No reports available.", color = muted, fontSize = 13.sp)
            } else {
                // Account reports has its own link below.
                jobs.filter { it.method != "accountreports" }.forEach { job ->
                    LinkRow(label = job.title, OfficeDriverReportAction(job, gate, sdateState, edateState, officeDriverIdState))
                }
                if (hasAccountReports) {
                    LinkRow(label = "Account reports", AccountReportsRouteAction(gate))
                }
                // Reminds office staff to pick a driver while the selection is still blank.
                if (needsDriver && officeDriverId.isBlank()) {
                    Text(
                        "Choose a driver from the dropdown before Trip history, Delivery history, Trip duration, Delivery times, or Litres delivered.",
                        color = muted,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        }
    }
}

@Composable
fun DriverTripDeliveryPanel(gate: Gate) {
    LaunchedEffect(Unit) {
        // Same load-once rule as the home panel: fetch only when no board string is cached.
        if (gate.driverBoardJson.isEmpty()) gate.loadDriverBoard()
    }
    val board = remember(gate.driverBoardJson) {
        runCatching { JSONObject(gate.driverBoardJson.trim()) }.getOrNull()
    }
    val trip = board?.optJSONObject("trip")
    val driverTrucks = remember(board) { driverTruckRows(board) }
    // Missing trip_deliveries becomes an empty array, so the loop below can always call length().
    val tripDeliveries = remember(board) { board?.optJSONArray("trip_deliveries") ?: JSONArray() }
    var shopId by remember { mutableStateOf("") }
    var deliverLitres by remember { mutableStateOf("") }
    var selectedTruckId by remember { mutableStateOf("") }
    // Shops are held in a MutableState so loadBulkShops can be given the state itself to fill.
    val shopsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val shops by shopsState

    // Picks the first truck once the list arrives, but never overrides a truck the driver has
    // already chosen.
    LaunchedEffect(driverTrucks) {
        if (selectedTruckId.isBlank() && driverTrucks.isNotEmpty()) {
            selectedTruckId = driverTrucks.first().opt("id")?.toString() ?: ""
        }
    }
    val assignedForTruck = remember(board, selectedTruckId) {
        assignedLoadForTruck(board, selectedTruckId)
    }

    // Keyed on whether a trip exists, so shops load when a trip starts and are not fetched again
    // while the list is non-empty.
    LaunchedEffect(trip != null) {
        if (trip != null && shops.isEmpty()) {
            withContext(Dispatchers.IO) { loadBulkShops(shopsState) }
        }
    }

    val tripId = trip?.opt("id")?.toString() ?: ""
    // Missing trip fields read as 0.0 through the elvis fallback, or NaN from optDouble if the key
    // is absent.
    val remaining = trip?.optDouble("remaining_litres") ?: 0.0
    val load = trip?.optDouble("load_litres") ?: 0.0
    val assignedLitres = assignedForTruck?.optDouble("load_litres") ?: 0.0
    // Starting needs a selected truck with a positive assigned load. For example, load_litres of
    // 0, or a truck without an assigned_loads entry, keeps the button disabled.
    val canStartTrip = !gate.busy && selectedTruckId.isNotBlank() && assignedLitres > 0

    Column(Modifier.fillMaxWidth()) {
        cardShell {
            if (board == null || gate.driverBoardJson.isEmpty()) {
                Text("Loading…", color = muted, fontSize = 13.sp)
            } else if (trip == null) {
                if (driverTrucks.isEmpty()) {
                    Text("No truck on profile.", color = muted, fontSize = 13.sp)
                } else {
                    DriverTruckDropdown(
                        driverTrucks,
                        selectedTruckId,
                        { selectedTruckId = it },
                        !gate.busy && driverTrucks.isNotEmpty(),
                        "Your truck",
                        if (driverTrucks.isEmpty()) "No truck" else "—",
                    )
                    if (assignedForTruck == null) {
                        Text(
                            "No load assigned.",
                            Modifier.padding(top = 8.dp),
                            color = muted,
                            fontSize = 13.sp,
                        )
                    } else {
                        Text(
                            "Logistics assigned · ${assignedLitres.toLong()} L on this truck",
                            Modifier.padding(top = 8.dp),
                            color = ink,
                            fontSize = 13.sp,
                        )
                        Text(
                            "Start the trip when you leave the plant.",
                            Modifier.padding(top = 4.dp, bottom = 8.dp),
                            color = muted,
                            fontSize = 12.sp,
                        )
                        AppButton(
                            "Start trip",
                            canStartTrip,
                            { startTrip(gate, selectedTruckId) },
                        )
                    }
                }
            } else {
                Text(
                    "Litres on truck ${load.toLong()} L · Remaining ${remaining.toLong()} L",
                    color = ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Shows trip_number when it is positive, otherwise the raw trip id. For example,
                // trip_number 0 and id 42 show "Trip number · 42".
                Text(
                    "Trip number · ${trip.optInt("trip_number", 0).takeIf { it > 0 } ?: tripId}",
                    Modifier.padding(top = 4.dp),
                    color = blue,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                val dur = trip.optString("duration_label").trim()
                val tripMeta = buildString {
                    append("Started ${trip.optString("started_at")}")
                    // A duration of "—" counts as absent, so the meta line does not end in a bare
                    // dash.
                    if (dur.isNotBlank() && dur != "—") append(" · $dur")
                }
                Text(tripMeta, Modifier.padding(top = 4.dp), color = muted, fontSize = 12.sp)
                if (tripDeliveries.length() > 0) {
                    Spacer(Modifier.height(8.dp))
                    Text("This trip", color = blue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    for (i in 0 until tripDeliveries.length()) {
                        val d = tripDeliveries.optJSONObject(i) ?: continue
                        DriverDeliveryRow(d, false)
                    }
                }
                // The 0.01 L tolerance treats tiny floating remainders as empty. The same bound
                // disables Save below.
                if (remaining <= 0.01) {
                    Text(
                        "No litres left on the truck. You can end the trip; logistics will confirm saved deliveries.",
                        Modifier.padding(top = 8.dp),
                        color = muted,
                        fontSize = 12.sp,
                    )
                }
                Text("Shop", Modifier.padding(top = 12.dp), color = blue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                if (shops.isEmpty()) {
                    Text("Loading shops…", Modifier.padding(top = 8.dp), color = muted, fontSize = 12.sp)
                } else {
                    DriverShopDropdown(
                        shops,
                        shopId,
                        { shopId = it },
                        !gate.busy,
                    )
                }
                Field("Litres delivered", deliverLitres, { deliverLitres = it }, number = true)
                val liters = deliverLitres.toDoubleOrNull()
                // For example, "12.5" with a shop chosen and 30 L remaining enables Save, while
                // "abc", "0" or "-3" do not. The amount is not compared with remaining here.
                val canSave = !gate.busy &&
                    shopId.isNotBlank() &&
                    liters != null &&
                    liters > 0 &&
                    remaining > 0.01
                // Shown only when a valid amount is entered but no shop is chosen, which is the
                // one blocker the button alone would not explain.
                if (liters != null && liters > 0 && shopId.isBlank()) {
                    Text(
                        "Choose a shop from the dropdown to save.",
                        Modifier.padding(top = 4.dp),
                        color = muted,
                        fontSize = 12.sp,
                    )
                }
                // Sends the raw text, which saveDelivery trims before posting.
                AppButton("Save delivery", canSave, { saveDelivery(gate, tripId, shopId, deliverLitres) })
                // End trip is enabled whenever no request is running, even with litres left on the
                // truck.
                AppButton("End trip", !gate.busy, { endTrip(gate, tripId) })
            }
            // The last driverApiPost message stays under the card until another call replaces it.
            if (gate.output.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(gate.output, color = ink, fontSize = 13.sp)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DriverTruckDropdown(
    trucks: List<JSONObject>,
    truckId: String,
    onTruckId: (String) -> Unit,
    enabled: Boolean = true,
    fieldLabel: String = "Truck",
    placeholder: String = "\u2014"
) {
    var open by remember { mutableStateOf(false) }
    // Shows the placeholder when nothing is chosen or the id is not in the list, otherwise the
    // truck's label. Ids are compared by the string form of opt("id").
    val selected = remember(trucks, truckId, placeholder) {
        when {
            truckId.isBlank() -> placeholder
            else ->
                trucks.find { it.opt("id").toString() == truckId }?.let { driverTruckLabel(it) } ?:
                    placeholder
        }
    }
    // Expand requests are ignored while disabled, so the menu stays shut even if the anchor is
    // tapped.
    ExposedDropdownMenuBox(
        expanded = open,
        onExpandedChange = { if (enabled) open = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
    ) {
        // A read-only field with a no-op onValueChange serves only as the menu anchor and display.
        OutlinedTextField(
            value = selected,
            onValueChange = {},
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth(),
            enabled = enabled,
            readOnly = true,
            label = { Text(fieldLabel) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = open) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = blue,
                unfocusedBorderColor = line,
                disabledTextColor = ink,
                disabledBorderColor = line,
                focusedLabelColor = blue,
                disabledLabelColor = muted
            )
        )
        ExposedDropdownMenu(
            expanded = open,
            onDismissRequest = { open = false }
        ) {
            // Each item reports the truck id in string form, the same form used in the lookup
            // above, then closes the menu.
            trucks.forEach { truck ->
                DropdownMenuItem(
                    text = { Text(driverTruckLabel(truck) ?: "") },
                    onClick = {
                        onTruckId(truck.opt("id").toString())
                        open = false
                    }
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DriverShopDropdown(
    shops: List<JSONObject>,
    shopId: String,
    onShopId: (String) -> Unit,
    enabled: Boolean
) {
    var open by remember { mutableStateOf(false) }
    // An unknown id or a blank name falls back to "Shop <id>", so id 9 missing from the list shows
    // "Shop 9".
    val selected = remember(shops, shopId) {
        when {
            shopId.isBlank() -> "Choose shop"
            else ->
                shops.find { it.opt("id").toString() == shopId }?.optString("name")?.trim().orEmpty()
                    .ifBlank { "Shop $shopId" }
        }
    }
    ExposedDropdownMenuBox(
        expanded = open,
        onExpandedChange = { if (enabled) open = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
    ) {
        OutlinedTextField(
            value = selected,
            onValueChange = {},
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth(),
            enabled = enabled,
            readOnly = true,
            label = { Text("Shop") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = open) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = blue,
                unfocusedBorderColor = line,
                disabledTextColor = ink,
                disabledBorderColor = line,
                focusedLabelColor = blue,
                disabledLabelColor = muted
            )
        )
        ExposedDropdownMenu(
            expanded = open,
            onDismissRequest = { open = false }
        ) {
            // Items show the raw name, which may be blank, while the selected text above falls
            // back to "Shop <id>".
            shops.forEach { shop ->
                DropdownMenuItem(
                    text = { Text(shop.optString("name")) },
                    onClick = {
                        onShopId(shop.opt("id").toString())
                        open = false
                    }
                )
            }
        }
    }
}

@Composable
fun cardShell(content: @Composable () -> Unit) {
    // Shared card frame: full width, clipped to 16 dp rounded corners, white background, 1 dp
    // border in the line colour and 14 dp inner padding.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).border(1.dp, line).padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

@Composable
private fun DriverDeliveryRow(row: JSONObject, showApprovalStatus: Boolean = true) {
    // A row without approval_status counts as pending.
    val approvalStatus = row.optString("approval_status", "pending")
    // Pending rows never show a status. In the trip panel showApprovalStatus is false, so denied
    // rows there also stay white.
    val showStatus = showApprovalStatus && approvalStatus != "pending"
    val denied = showStatus && approvalStatus == "denied"
    // Both "delivered" and "approved" are shown as delivered
    val accepted = approvalStatus == "delivered" || approvalStatus == "approved"
    // Any status other than delivered, approved or denied gets an empty label and so shows
    // nothing.
    val statusLabel = when {
        accepted -> "Delivered"
        approvalStatus == "denied" -> "Denied"
        else -> ""
    }
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .padding(vertical = 4.dp)
                .background(if (denied) Color(0xFFEEEEEE) else Color.White)
                .border(1.dp, line)
                .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                row.optString("shop_name").ifBlank { "Shop" },
                color = ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (showStatus && statusLabel.isNotBlank()) {
                Text(
                    statusLabel,
                    color = if (denied) muted else blue,
                    fontSize = 12.sp,
                )
            }
        }
        // Litres are truncated by toLong. A missing value reads as NaN, which toLong turns into 0.
        Text(
            "${row.optDouble("litres").toLong()} L · ${row.optString("delivered_at")}",
            modifier = Modifier.padding(top = 4.dp),
            color = muted,
            fontSize = 12.sp,
        )
        val tripLabel = row.optString("trip_label").trim()
        val tripNumber = row.optInt("trip_number", 0)
        // The trip line takes trip_label first, then "Trip <trip_number>", then trip_id. A row
        // with none of them shows no trip line.
        if (tripLabel.isNotBlank()) Text(tripLabel, modifier = Modifier.padding(top = 2.dp), color = muted, fontSize = 12.sp)
        else if (tripNumber > 0) Text("Trip $tripNumber", modifier = Modifier.padding(top = 2.dp), color = muted, fontSize = 12.sp)
        else if (row.optInt("trip_id", 0) > 0) Text("Trip number · ${row.optInt("trip_id", 0)}", modifier = Modifier.padding(top = 2.dp), color = muted, fontSize = 12.sp)
        val truckLabel = row.optString("truck_label").trim()
        if (truckLabel.isNotBlank()) Text(truckLabel, modifier = Modifier.padding(top = 2.dp), color = muted, fontSize = 12.sp)
        // The review note is printed only when present.
        if (row.optString("review_note").isNotBlank()) Text(row.optString("review_note"), color = muted, fontSize = 12.sp)
    }
}

/**
 * A plain write to the state: readers recompose, and effects keyed on the value run again.
 */
fun setRangeStart(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * A plain write to the state: readers recompose, and effects keyed on the value run again.
 */
fun setRangeEnd(state: MutableState<String>, text: String) {
    state.value = text
}
