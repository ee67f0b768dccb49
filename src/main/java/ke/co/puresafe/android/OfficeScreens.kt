/*
 * Provides the office and staff screens: M-Pesa statements and payment assignment, bulk unit
 * prices, office-recorded deliveries, edit requests, the day routine and a general job runner.
 * Most screens keep their lists as JSON text or row lists in remembered MutableState, filled by
 * load helpers on the IO dispatcher. Several reload keys are gate.output or gate.busy, so a
 * finished action, which changes either one, refreshes the list. Action objects get the state
 * holders and gate, and leaveToApp returns to the app route with a tab chosen by staffAppBackTab
 * and gate.output cleared.
 */
package ke.co.puresafe.android

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = blue, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
}

/**
 * The route, the tab and the cleared output are all set together, so the app screen opens on the
 * chosen tab without a leftover message.
 */
private fun leaveToApp(gate: Gate) {
    gate.route = "app"
    gate.tab = staffAppBackTab(gate)
    gate.output = ""
}

/** M-Pesa statements, the unmatched Paybill queue with auto-match, and assigning a receipt by hand. */
@Composable
fun MpesaStatementScreen(gate: Gate) {
    // An empty string means the statements have not loaded yet.
    val listJson = remember { mutableStateOf("") }
    // This scope lets the queue panel's callback start a statement reload that is tied to this
    // screen.
    val scope = rememberCoroutineScope()
    // Statements reload with every action's result, like the queue below.
    LaunchedEffect(gate.output) { withContext(Dispatchers.IO) { loadMpesaStatements(listJson) } }
    // The title follows the job that opened the screen, falling back to "M-Pesa statement".
    Page(gate.job?.title ?: "M-Pesa statement", { leaveToApp(gate) }) {
        LinkRow("Assign payment by hand", MpesaAssignPayAction(gate))
        // The panel receives a callback that reloads the statements on the IO dispatcher.
        PaymentQueuePanel(gate) { scope.launch(Dispatchers.IO) { loadMpesaStatements(listJson) } }
        SectionTitle("Statements")
        val rows = rowsFrom(listJson.value)
        // With no rows, blank text shows as loading. Any other text, such as an error reply, is
        // turned into a readable message.
        if (rows.isEmpty()) Text(if (listJson.value.isBlank()) "Loading…" else friendlyApiMessage(listJson.value), color = muted)
        rows.forEach { row ->
            val matched = row.optString("status") == "matched"
            MoneyRow(
                "M-Pesa ${row.optString("TransID")}",
                listOf(row.optString("date"), "account ${row.optString("BillRefNumber")}", row.optString("shop_name")).filter { it.isNotBlank() }.joinToString(" · "),
                kesDisplay(row.opt("TransAmount")?.toString().orEmpty()),
                actions = listOf(if (matched) "Matched" to MpesaNoOp else "Assign" to MpesaAssignPayAction(gate)),
            )
        }
        Result(gate.output)
    }
}

/**
 * These helpers only write the value of the state holder they are given.
 */
fun setAssignPaymentShops(state: MutableState<List<JSONObject>>, rows: List<JSONObject>) { state.value = rows }
fun setAssignPaymentTransId(state: MutableState<String>, value: String) { state.value = value }
fun setAssignPaymentShopId(state: MutableState<String>, value: String) { state.value = value }
fun setAssignPaymentClientId(state: MutableState<String>, value: String) { state.value = value }

@Composable
fun AssignPaymentScreen(gate: Gate) {
    val shops = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val shopId = remember { mutableStateOf("") }
    val clientId = remember { mutableStateOf("") }
    val transId = remember { mutableStateOf("") }
    // The shop list loads once on entry, on the IO dispatcher.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { AssignPaymentShopsLoader(shops)() } }
    // Opened from the statements it goes back there, else to the app.
    val fromStatements = gate.job?.title in setOf("Unmatched Paybill", "M-Pesa statement")
    // The mpesa route keeps the current tab and only clears output, while leaveToApp also picks a
    // tab.
    Page("Assign payment", { if (fromStatements) { gate.route = "mpesa"; gate.output = "" } else leaveToApp(gate) }) {
        Text("Link a Paybill receipt to the shop that paid.", color = muted, modifier = Modifier.padding(bottom = 8.dp))
        Field("M-Pesa TransID", transId.value, AssignPaymentTransIdSetter(transId))
        SectionTitle("Shop")
        shops.value.forEach { row ->
            val id = row.opt("id").toString()
            // The code is uppercased and blank parts are dropped. For example: "Shop A · JJ01 ·
            // client name".
            val label = listOf(row.optString("name"), row.optString("code").uppercase(), row.optString("client_name")).filter { it.isNotBlank() }.joinToString(" · ")
            // The select action receives the row together with shopId and clientId.
            PickRow(label, shopId.value == id, SelectPaymentRowAction(id, row, shopId, clientId))
        }
        // Assign needs a picked shop and a non-blank TransID.
        AppButton("Assign", !gate.busy && shopId.value.isNotBlank() && transId.value.isNotBlank(), AssignPaymentSubmitAction(gate, shopId, clientId, transId))
        Result(gate.output)
    }
}

/**
 * These helpers only write or read the value of the state holder they are given.
 */
fun setBulkShops(state: MutableState<List<JSONObject>>, rows: List<JSONObject>) { state.value = rows }
fun setBulkShopId(state: MutableState<String>, value: String) { state.value = value }
fun setBulkNewPrice(state: MutableState<String>, value: String) { state.value = value }
fun bulkShopId(state: MutableState<String>): String = state.value
fun bulkNewPrice(state: MutableState<String>): String = state.value

/** A shop's unit price per litre. */
@Composable
fun SetBulkPriceScreen(gate: Gate) {
    val shops = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val shopId = remember { mutableStateOf("") }
    val currentPrice = remember { mutableStateOf("") }
    val newPrice = remember { mutableStateOf("") }
    // The shops reload after each save (a new result), and the current price follows the selected shop's row.
    LaunchedEffect(gate.busy, gate.output) {
        // Nothing loads while a save is running. The effect restarts when busy returns to false or
        // when a new output arrives.
        if (!gate.busy) withContext(Dispatchers.IO) {
            loadBulkShops(shops)
            // After a reload, the current price is refreshed from the selected shop's row. With no
            // shop selected, the empty id matches nothing. For example, a unit_price of 95 becomes
            // "95".
            shops.value.find { it.opt("id").toString() == shopId.value }?.let { currentPrice.value = it.opt("unit_price").toString() }
        }
    }
    Page("Set bulk price", { leaveToApp(gate) }) {
        SectionTitle("Shop")
        shops.value.forEach { row ->
            val id = row.opt("id").toString()
            // kesDisplay of a missing price plus " per L" is still non-blank, so the price part
            // stays in the label.
            val label = listOf(row.optString("name"), row.optString("code").uppercase(), kesDisplay(row.opt("unit_price")?.toString().orEmpty()) + " per L")
                .filter { it.isNotBlank() }.joinToString(" · ")
            // Selecting a shop also receives the current and new price states.
            PickRow(label, shopId.value == id, BulkPriceSelectAction(id, shopId, gate, currentPrice, newPrice))
        }
        // The current price shows only once a shop is picked.
        if (shopId.value.isNotBlank()) Text("Current price: ${kesDisplay(currentPrice.value)} per L", color = ink, modifier = Modifier.padding(top = 8.dp))
        Field("New price per litre (KES)", newPrice.value, BulkNewPriceUpdater(newPrice), number = true)
        // Save requires a shop; an empty new price is not blocked here.
        AppButton("Save price", !gate.busy && shopId.value.isNotBlank(), BulkPriceSubmitAction(gate, shopId, newPrice))
        Result(gate.output)
    }
}

/**
 * These helpers only read the value of the state holder they are given.
 */
fun recordTruckId(state: MutableState<String>): String = state.value
fun recordDeliveryDate(state: MutableState<String>): String = state.value
fun recordMeterClose(state: MutableState<String>): String = state.value
fun recordShopType(state: MutableState<String>): String = state.value
fun recordShopId(state: MutableState<String>): String = state.value
fun recordClientId(state: MutableState<String>): String = state.value
fun recordBilledQty(state: MutableState<String>): String = state.value
fun recordUnitPrice(state: MutableState<Double>): Double = state.value

/** A delivery recorded at the office: truck, date, closing metre, and an external shop or cleaning. */
@Composable
fun RecordDeliveryScreen(gate: Gate) {
    val trucks = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val shops = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loadNote = remember { mutableStateOf("") }
    val truckId = remember { mutableStateOf("") }
    val meterOpen = remember { mutableStateOf("") }
    val meterClose = remember { mutableStateOf("") }
    val deliveryDate = remember { mutableStateOf(todayApiDate()) }
    // Deliveries start as external; "cleaning" is the other value set by the picker below.
    val shopType = remember { mutableStateOf("external") }
    val shopId = remember { mutableStateOf("") }
    val clientId = remember { mutableStateOf("") }
    // The unit price stays 0.0 until a shop fills it or the cleaning choice resets it.
    val unitPrice = remember { mutableStateOf(0.0) }
    val accountLine = remember { mutableStateOf("") }
    val billedQty = remember { mutableStateOf("") }
    // The trucks reload after each save (a new result), so the selected truck's next opening metre is its last closing one.
    LaunchedEffect(gate.busy, gate.output) {
        if (!gate.busy) withContext(Dispatchers.IO) {
            loadRecordDeliveryData(trucks, shops, loadNote)
            // Selection is rerun with the selected truck's refreshed row, so meterOpen follows the
            // reloaded data.
            trucks.value.find { it.opt("id").toString() == truckId.value }?.let { RecordDeliveryTruckSelect(truckId.value, it, truckId, meterOpen)() }
        }
    }
    // Unparseable metres count as 0. For example, open 12000 and close 12850 give 850, while a
    // blank close gives -12000.
    val litres = (meterClose.value.toDoubleOrNull() ?: 0.0) - (meterOpen.value.toDoubleOrNull() ?: 0.0)
    Page("Record delivery", { leaveToApp(gate) }) {
        if (loadNote.value.isNotBlank()) Text(loadNote.value, color = muted)
        SectionTitle("Truck")
        trucks.value.forEach { row ->
            val id = row.opt("id").toString()
            // Truck rows are labelled by their registration number.
            PickRow(row.optString("reg_number"), truckId.value == id, RecordDeliveryTruckSelect(id, row, truckId, meterOpen))
        }
        AppDateField("Delivery date", deliveryDate.value, RecordDeliveryDateChange(deliveryDate))
        Text("Opening metre: ${meterOpen.value.ifBlank { "—" }}", color = ink, modifier = Modifier.padding(top = 4.dp))
        Field("Closing metre", meterClose.value, RecordDeliveryMeterCloseChange(meterClose), number = true)
        SectionTitle("Delivered to")
        // The two rows act as a choice on shopType. Choosing Cleaning also clears the shop,
        // client, unit price and account line.
        PickRow("External shop", shopType.value == "external", RecordDeliveryExternalShopAction(shopType))
        PickRow("Cleaning", shopType.value == "cleaning", RecordDeliveryCleaningReset(shopType, shopId, clientId, unitPrice, accountLine))
        // The shop list, account line and billable quantity appear only for external deliveries.
        if (shopType.value == "external") {
            shops.value.forEach { row ->
                val id = row.opt("id").toString()
                val client = row.opt("client_id")?.toString().orEmpty()
                // A shop without a name is labelled by its id. The action receives the shop's
                // client_id and writes the client, account line and unit price.
                PickRow(row.optString("name").ifBlank { "Shop $id" }, shopId.value == id, RecordDeliveryClientFill(id, client, row, shopId, clientId, accountLine, gate, unitPrice))
            }
            if (accountLine.value.isNotBlank()) Text(accountLine.value, color = muted, fontSize = 13.sp)
            Field("Billable quantity (L)", billedQty.value, RecordDeliveryBilledQtyChange(billedQty), number = true)
        }
        // Litres are truncated toward zero. For example, 850.7 shows as "850 L".
        listOf("Litres" to "${litres.toLong()} L", "Unit price" to kes(unitPrice.value))
            .forEach { Text(RecordDeliveryPairFormatter(it).toString(), color = ink, fontSize = 13.sp) }
        AppButton(
            "Save delivery",
            !gate.busy,
            RecordDeliveryAction(litres, billedQty.value.toDoubleOrNull() ?: 0.0, gate, truckId, deliveryDate, meterClose, shopType, shopId, unitPrice, clientId, billedQty),
        )
        Result(gate.output)
    }
}

/** Logistics' view of the finance (edit) requests; Approve and Decline empty the list, which reloads it. */
@Composable
fun EditRequestsScreen(gate: Gate) {
    // An empty string means the list needs loading.
    val listJson = remember { mutableStateOf("") }
    // The load runs in the effect's own coroutine with no dispatcher switch, and only when the
    // list is empty and gate.busy is false.
    LaunchedEffect(listJson.value, gate.busy) { if (listJson.value.isEmpty() && !gate.busy) loadEditRequests(listJson) }
    Page("Edit requests", { leaveToApp(gate) }) {
        val rows = rowsFrom(listJson.value)
        // Empty text shows as loading. Non-empty text that gives no rows shows "No requests."
        if (listJson.value.isEmpty()) Text("Loading…", color = ink)
        else if (rows.isEmpty()) Text("No requests.", color = ink)
        rows.forEach { row ->
            val id = row.opt("id")?.toString() ?: ""
            RecordCard(
                listOf(
                    "Request" to id,
                    "Status" to row.optString("status"),
                    "Requestor" to row.optString("requestor"),
                    "Detail" to row.optString("request").ifBlank { row.optString("entry") },
                ),
            ) { EditRequestButtons(id, gate, listJson) }
        }
        Result(gate.output)
    }
}

@Composable
fun RoutineScreen(gate: Gate) {
    // The routine reloads once each time the screen enters composition.
    LaunchedEffect(Unit) { RoutineReloadAction(gate)() }
    Page("Day routine", { leaveToApp(gate) }) {
        // The text is trimmed and parsed on every recomposition; text that is not a JSON object
        // gives null.
        val routine = runCatching { JSONObject(gate.routineJson.trim()) }.getOrNull()
        // Blank text shows as loading, and unparseable text becomes a message. Otherwise each key
        // except status becomes a labelled line, in the order keys() yields them.
        when {
            gate.routineJson.isBlank() -> Text("Loading…", color = muted)
            routine == null -> Text(friendlyApiMessage(gate.routineJson), color = ink)
            else -> routine.keys().asSequence().filter { it != "status" }.forEach { key ->
                Text(RoutineLineFormatter(fieldLabel(key) to routine.opt(key)).toString(), color = ink, modifier = Modifier.padding(vertical = 2.dp))
            }
        }
        LinkRow("Reload", RoutineReloadAction(gate))
    }
}

/** The plain job runner: the job's fields, Run, and the reply as text. */
@Composable
fun JobScreen(gate: Gate) {
    // Without a job, the screen composes nothing.
    val job = gate.job ?: return
    // Values are keyed by job.title, so switching jobs starts a fresh map with every field of the
    // new job set to empty.
    val values = remember(job.title) { mutableStateOf(job.fields.associateWith { "" }) }
    Page(job.title, { leaveToApp(gate) }) {
        // Verify jobs show one multi-line "portal" entry instead of the job's own fields.
        if (job.method == "verify") {
            Field("Portal lines", values.value["portal"].orEmpty(), JobPortalUpdater(values), minLines = 5)
        } else {
            val setter = JobFieldSetter(values)
            // Each field gets a readable label, and edits go through the shared setter by field
            // name.
            job.fields.forEach { field -> Field(pureSafeFieldLabel(field), values.value[field].orEmpty(), { setter(field, it) }) }
        }
        // Only non-blank values are echoed, each formatted by JobEntryFormatter and joined with "
        // · ".
        val sent = values.value.entries.filter { it.value.isNotBlank() }.joinToString(" · ", transform = JobEntryFormatter)
        if (sent.isNotBlank()) Text(sent, color = muted, fontSize = 12.sp)
        // The get, sales and verify methods run through JobRunAction, and every other method runs
        // through JobRunner.
        AppButton("Run", !gate.busy, if (job.method in setOf("get", "sales", "verify")) JobRunAction(gate, job, values) else JobRunner(gate, job, values))
        Result(gate.output)
    }
}
