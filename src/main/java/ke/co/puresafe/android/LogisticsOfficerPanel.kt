/*
 * Builds the Compose screens for logistics staff: a role check, a period dashboard with an
 * unmatched Paybill card, a staff location list, and a trip-load form above a queue of pending
 * deliveries. Network loads run inside LaunchedEffect blocks on Dispatchers.IO and write into
 * Compose state, and each state change recomposes the matching card. The trip-load form first
 * restores a per-user draft from TripLoadStore. Only after that restore may the save effect write
 * the draft back on every field change. Pending-delivery rows are fetched through gate.run and
 * posted back to the main thread before they update state.
 */
package ke.co.puresafe.android

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Roles are compared after lowercasing in staffUsesLogisticsDriverOps, so the entries must stay
 * lowercase; "Admin" becomes "admin" and matches.
 */
private val LOGISTICS_DRIVER_OPS_ROLES = setOf("logistics", "accountant", "admin", "hr")

/**
 * Any role outside the four entries returns false, including an empty string.
 */
fun staffUsesLogisticsDriverOps(role: String): Boolean =
    role.lowercase(Locale.ROOT) in LOGISTICS_DRIVER_OPS_ROLES

/** Logistics landing: litre summary for the selected period plus a link to the unmatched Paybill queue. */
@Composable
fun LogisticsHomeDashboard(gate: Gate) {
    // The period key starts as "week" and feeds both the nav and staffLogisticsOverviewTitle;
    // changing it restarts the load effect below.
    var period by remember { mutableStateOf("week") }
    var dashJson by remember { mutableStateOf("") }

    // Keyed on period, so each period change cancels the earlier load and starts a new one.
    // Clearing dashJson first makes the card show "Loading…" rather than the previous period's
    // figures.
    LaunchedEffect(period) {
        dashJson = ""
        withContext(Dispatchers.IO) { loadHomeDashboard(period) { dashJson = it } }
    }

    // Memoised on the raw JSON, so parsing runs only when a new response arrives; an empty summary
    // from non-blank JSON is treated as an error reply below.
    val summary = remember(dashJson) { staffLogisticsLandingSummary(dashJson) }
    val rangeLabel = remember(dashJson) {
        // runCatching turns blank or malformed text into an empty label, so the litres row falls
        // back to its usual detail text.
        runCatching {
            JSONObject(dashJson.trim()).optString("range_label").trim()
        }.getOrNull().orEmpty()
    }
    // Commas are stripped, so a server value of "1,234" becomes "1234"; a missing data object or
    // field yields "".
    val unmatched = remember(dashJson) {
        runCatching {
            JSONObject(dashJson.trim()).optJSONObject("data")?.optString("unmatched_paybill")
                ?.replace(",", "")?.trim().orEmpty()
        }.getOrNull().orEmpty()
    }
    val overviewTitle = staffLogisticsOverviewTitle(period)

    cardShell {
        LogisticsOverviewPeriodNav(period, { period = it })
        Spacer(Modifier.height(8.dp))
        Text(overviewTitle, color = blue, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // Blank JSON means still loading; a parsed but empty summary means the response text is
        // shown through friendlyApiMessage; otherwise one row is drawn per summary entry.
        if (dashJson.isBlank()) {
            Text("Loading…", color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        } else if (summary.isEmpty()) {
            Text(
                friendlyApiMessage(dashJson),
                color = ink,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
        } else {
            for ((key, value) in summary) {
                // Only the "litres" row swaps its detail text for the server range label, and only
                // when that label is present.
                MoneyRow(
                    staffDashboardTitle(key),
                    if (key == "litres" && rangeLabel.isNotBlank()) rangeLabel else staffDashboardDetail(key),
                    staffDashboardStatus(key, value)
                )
            }
        }
    }

    // This is a string comparison, so the card is hidden only for a blank count or exactly "0"; a
    // value such as "0.0" would still show it.
    if (unmatched.isNotBlank() && unmatched != "0") {
        Spacer(Modifier.height(12.dp))
        cardShell {
            Text("Unmatched Paybill", color = blue, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(
                "$unmatched receipt(s) on Paybill 4145877 are not linked to a shop.",
                color = muted,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 6.dp, bottom = 8.dp)
            )
            LinkRow("Open queue · auto-match or assign") { openJobTitle(gate, "Unmatched Paybill") }
        }
    }
}

/** Latest GPS from signed-in staff + nearest branch (server snapshot). */
@Composable
fun StaffLocationsPanel() {
    // rows holds the parsed staff entries, while loaded separates "not fetched yet" from "fetched
    // but empty".
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        val raw = withContext(Dispatchers.IO) { staffLocationsText() }
        // Malformed text or a missing data array leaves data null, which becomes an empty list, so
        // the empty-state message shows instead of an error.
        val data = runCatching { JSONObject(raw.trim()) }.getOrNull()?.optJSONArray("data")
        // Array entries that are not objects are dropped, because optJSONObject returns null for
        // them.
        rows = data?.let { items -> (0 until items.length()).mapNotNull { items.optJSONObject(it) } }.orEmpty()
        loaded = true
    }
    Spacer(Modifier.height(4.dp))
    cardShell {
        Text("Staff locations", color = blue, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(
            "Last GPS from signed-in staff. Nearest Brightwater branch is matched from that point.",
            color = muted,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 6.dp, bottom = 8.dp)
        )
        if (!loaded) {
            Text("Loading…", color = muted, fontSize = 13.sp)
        } else if (rows.isEmpty()) {
            Text(
                "No staff location yet. It appears after someone opens the app or office site with location allowed.",
                color = ink,
                fontSize = 13.sp
            )
        } else {
            for (staff in rows) {
                val branch = staff.optString("branch").trim()
                // A JSON null comes back as an object whose text is "null", so that text is
                // filtered out along with blanks; a km of 2.4 gives "2.4".
                val km = staff.opt("km")?.toString()?.takeIf { it.isNotBlank() && it != "null" }
                // The label falls through from branch with distance, to branch alone, to a dash
                // when no branch is known.
                val nearest = if (branch.isNotBlank() && km != null) {
                    "$branch · $km km"
                } else if (branch.isNotBlank()) {
                    branch
                } else {
                    "—"
                }
                val name = staff.optString("name").ifBlank { "Staff" }
                // A blank role or time is dropped before joining, so no stray separator is left.
                val roleAndTime = listOf(
                    staff.optString("role_label"),
                    staff.optString("location_at")
                ).filter { it.isNotBlank() }.joinToString(" · ")
                MoneyRow(name, roleAndTime, nearest)
            }
        }
    }
}

/**
 * Options are pairs of id and display label, and value holds an id, not a label.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LogisticsDropdown(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    onSelect: (String) -> Unit,
    enabled: Boolean = true,
    placeholder: String = "—"
) {
    var expanded by remember { mutableStateOf(false) }
    // Shows the placeholder when value is blank or matches no option, for example when a restored
    // driver id arrives before the driver list has loaded.
    val display = remember(value, options) {
        if (value.isBlank()) placeholder
        else options.firstOrNull { it.first == value }?.second ?: placeholder
    }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { if (enabled) expanded = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
    ) {
        // A read-only field serves as the menu anchor, so typing never changes the value; only a
        // menu pick does.
        OutlinedTextField(
            value = display,
            onValueChange = {},
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth(),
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
                disabledLabelColor = muted
            )
        )
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // onSelect receives the id from the pair, and the menu closes after each pick.
            options.forEach { (id, name) ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = {
                        onSelect(id)
                        expanded = false
                    }
                )
            }
        }
    }
}

@Composable
fun LogisticsOfficerPanel(gate: Gate) {
    val context = LocalContext.current
    // loginUser keys both the draft-restore and draft-save effects, so each signed-in user gets a
    // separate draft.
    val loginUser = gate.loginUserId
    // Some values are kept as raw MutableState holders because the holders themselves are passed
    // to loaders and actions; the delegated vars read the same state.
    val driversState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val drivers by driversState
    var trucks by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val pendingState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val pending by pendingState
    val driverIdState = remember { mutableStateOf("") }
    var driverId by driverIdState
    val truckIdState = remember { mutableStateOf("") }
    var truckId by truckIdState
    var truckHint by remember { mutableStateOf("") }
    val assignLitresState = remember { mutableStateOf("") }
    var assignLitres by assignLitresState
    var queueNote by remember { mutableStateOf("") }
    val loadSavedState = remember { mutableStateOf(false) }
    var loadSaved by loadSavedState
    val loadErrorState = remember { mutableStateOf("") }
    val loadError by loadErrorState
    var trucksLoading by remember { mutableStateOf(false) }
    var draftReady by remember { mutableStateOf(false) }

    // The draft is restored before draftReady is set, so the save effect cannot overwrite a stored
    // draft with empty defaults.
    LaunchedEffect(loginUser) {
        val draft = TripLoadStore.load(context, loginUser)
        driverId = draft.driverId
        truckId = draft.truckId
        assignLitres = draft.litres
        // The saved flag is kept only when driver, truck and litres are all non-blank.
        loadSaved = draft.saved && draft.driverId.isNotBlank() && draft.truckId.isNotBlank() && draft.litres.isNotBlank()
        draftReady = true
        withContext(Dispatchers.IO) { loadDriverStaff(driversState) }
        reloadPending(gate, pendingState)
    }
    // Reruns whenever any form field changes and writes the whole draft each time.
    LaunchedEffect(draftReady, loginUser, driverId, truckId, assignLitres, loadSaved) {
        if (!draftReady) return@LaunchedEffect
        TripLoadStore.save(
            context,
            loginUser,
            TripLoadDraft(driverId, truckId, assignLitres, loadSaved)
        )
    }
    // Keyed on driverId, so choosing another driver cancels any truck load still in flight.
    LaunchedEffect(driverId) {
        if (driverId.isBlank()) {
            trucks = emptyList()
            truckHint = ""
            trucksLoading = false
            return@LaunchedEffect
        }
        // Captured before loading, so a truck restored from the draft survives if the new list
        // still contains it.
        val preferred = truckId
        trucksLoading = true
        // Triple of (trucks, hint, default truck id to all truck ids)
        val loaded = withContext(Dispatchers.IO) { loadDriverTrucks(driverIdState) }
        trucks = loaded.first
        truckHint = loaded.second
        val (defaultTruckId, truckIds) = loaded.third
        // With preferred "7" and ids ["3","7"], 7 is kept; with preferred blank and default "3", 3
        // is chosen; if neither applies, the field is cleared.
        truckId = when {
            preferred.isNotBlank() && preferred in truckIds -> preferred
            defaultTruckId.isNotBlank() -> defaultTruckId
            else -> ""
        }
        trucksLoading = false
    }

    val driverOptions = remember(drivers) {
        // Rows without an id are skipped; the name joins first and last names and falls back to
        // "Driver <id>".
        drivers.mapNotNull { row ->
            val id = row.opt("id")?.toString().orEmpty()
            if (id.isBlank()) return@mapNotNull null
            val name = listOf(row.optString("first_name").trim(), row.optString("last_name").trim())
                .filter { it.isNotBlank() }
                .joinToString(" ")
                .ifBlank { "Driver $id" }
            id to name
        }
    }

    cardShell {
        Text("Trip load", color = blue, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // Picking a driver clears the truck and the saved flag, because the truck list depends on
        // the driver.
        LogisticsDropdown("Driver", driverId, driverOptions, { id ->
            driverId = id
            truckId = ""
            loadSaved = false
        })
        DriverTruckDropdown(
            trucks,
            truckId,
            {
                truckId = it
                loadSaved = false
            },
            driverId.isNotBlank() && !trucksLoading && trucks.isNotEmpty() && !gate.busy,
            placeholder = when {
                driverId.isBlank() -> "—"
                trucksLoading -> "Loading…"
                trucks.isEmpty() -> "No truck"
                else -> "Choose truck"
            }
        )
        if (truckHint.isNotBlank()) {
            Text(truckHint, color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        }
        Field("Litres at plant", assignLitres, { assignLitres = it }, number = true) {
            loadSaved = false
        }
        AppButton(
            "Save",
            !gate.busy && !loadSaved && driverId.isNotBlank() && truckId.isNotBlank() && assignLitres.toDoubleOrNull()?.let { it in 1.0..11000.0} == true,
            ConfirmAssignment(gate, driverIdState, truckIdState, assignLitresState, loadSavedState, loadErrorState),
        )
        if (loadError.isNotBlank()) {
            Text(loadError, color = ink, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        }
    }
    Spacer(Modifier.height(12.dp))
    cardShell {
        Text("Pending deliveries", color = blue, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        LinkRow("Refresh", RefreshPending(gate, pendingState))
        if (pending.isEmpty()) {
            Text("None pending.", color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        } else for (row in pending) {
            LogisticsPendingDeliveryRow(
                row,
                gate,
                { queueNote = it },
                RefreshPendingOnDone(gate, pendingState)
            )
        }
        if (queueNote.isNotBlank()) {
            Text(queueNote, color = ink, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
        }
    }
}

/**
 * Adapter that writes the fetched rows into a MutableState holder.
 */
internal fun reloadPending(gate: Gate, pending: MutableState<List<JSONObject>>) = reloadPending(gate) { pending.value = it }

/**
 * A blank or malformed response becomes an empty array, so the queue falls back to "None pending."
 * instead of failing.
 */
private fun reloadPending(gate: Gate, set: (List<JSONObject>) -> Unit) {
    gate.run {
        val text = Api.get("logistics_delivery_queue.php")
        val rows = try { JSONObject(text).optJSONArray("data") } catch (e: Throwable) { null } ?: JSONArray()
        val items = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }
        // The result is posted to the main looper so the state write happens on the UI thread; the
        // trailing "" is the block's result for gate.run.
        Handler(Looper.getMainLooper()).post { set(items) }
        ""
    }
}

@Composable
private fun LogisticsPendingDeliveryRow(
    row: JSONObject,
    gate: Gate,
    onNote: (String) -> Unit,
    onDone: () -> Unit
) {
    // opt plus toString accepts numeric or string ids; a missing id gives "".
    val id = row.opt("id")?.toString().orEmpty()
    val shop = row.optString("shop_name").ifBlank { "Shop" }
    // Litres fall back to billed_qty, then to 0.0.
    val litres = row.optDouble("litres", row.optDouble("billed_qty", 0.0))
    // Keyed on id and litres, so a refreshed row resets the edit. Whole litres are shown as text
    // and blank when not positive; 250.6 shows "250".
    val editLitresState = remember(id, litres) { mutableStateOf(if (litres > 0) litres.toLong().toString() else "") }
    var editLitres by editLitresState
    Text(
        "$shop · ${litres.toLong()} L · ${row.optString("delivered_at")}",
        color = ink,
        fontSize = 13.sp,
        modifier = Modifier.padding(top = 10.dp)
    )
    // Rows without an id show only the summary line and get no correction or approval actions.
    if (id.isBlank()) return
    Field("Correct litres", editLitres, { editLitres = it }, number = true)
    // Enabled only when the gate is idle and the entry parses to a positive number.
    AppButton("Save correction", !gate.busy && editLitres.toDoubleOrNull()?.let { it > 0 } == true) {
        gate.run(EditDelivery(gate, id, onNote, onDone, editLitresState))
    }
    LinkRow("Approve") { gate.run(ApproveDelivery(gate, id, onNote, onDone)) }
    LinkRow("Deny") { gate.run(DenyDelivery(gate, id, onNote, onDone)) }
}
