/*
 * Compose screens for staff and client work: multi-step registration and driver forms, request and
 * payment lists, link menus and a report picker, all coordinated through a shared Gate object.
 * Screens navigate by setting the Gate's route and tab, clear its output when leaving, and show
 * the latest output through Result; form buttons are disabled while gate.busy is true. Multi-step
 * screens keep a string step key in state, and a LaunchedEffect keyed on that step loads the pick
 * lists the step needs on the IO dispatcher into MutableState holders. Form fields are also
 * MutableState holders, handed to action objects that run when a button or row is tapped. Server
 * replies arrive as JSON text and are turned into JSONObject rows by rowsFrom or apiRows before
 * they are shown.
 */
package ke.co.puresafe.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState

/**
 * Turns a reply into rows. It uses whatever rowsFrom finds first, and only if that is empty parses
 * the trimmed text as a top-level JSON array. From that array it keeps at most the first 80
 * elements and drops any that are not objects, so an array of 100 objects gives 80 rows. Text that
 * is neither form, or that makes JSONArray throw, gives an empty list.
 */
internal fun apiRows(text: String): List<JSONObject> {
    val rows = rowsFrom(text)
    if (rows.isNotEmpty()) return rows
    return try {
        val arr = JSONArray(text.trim())
        (0 until arr.length().coerceAtMost(80)).mapNotNull { arr.optJSONObject(it) }
    } catch (_: Exception) {
        emptyList()
    }
}

@Composable
fun AccountsRegistrationScreen(gate: Gate) {
    // The step key picks which form the when block below shows, starting at "menu". Each field
    // keeps its State object next to its delegated var so the holder itself can be passed to the
    // action classes.
    val stepState = remember { mutableStateOf("menu") }
    var step by stepState
    val clientsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var clients by clientsState
    val locationsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var locations by locationsState
    val typesState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var types by typesState
    val branchesState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var branches by branchesState
    val clientFirstState = remember { mutableStateOf("") }
    var clientFirst by clientFirstState
    val clientLastState = remember { mutableStateOf("") }
    var clientLast by clientLastState
    val contactState = remember { mutableStateOf("") }
    var contact by contactState
    val selectedClientState = remember { mutableStateOf("") }
    var selectedClient by selectedClientState
    val selectedLocationState = remember { mutableStateOf("") }
    var selectedLocation by selectedLocationState
    val selectedTypeState = remember { mutableStateOf("") }
    var selectedType by selectedTypeState
    val shopNameState = remember { mutableStateOf("") }
    var shopName by shopNameState
    val tankCapacityState = remember { mutableStateOf("") }
    var tankCapacity by tankCapacityState
    // The order frequency starts at "7" days. It stays a string like every other field here, so
    // any parsing is left to the action that submits it.
    val orderFrequencyState = remember { mutableStateOf("7") }
    var orderFrequency by orderFrequencyState
    // Defaults to today's date as yyyy-MM-dd. Locale.US keeps the digits ASCII on any device
    // locale. Because remember computes it once, the default stays at the date of the first
    // composition.
    val lastOrderDateState = remember {
        mutableStateOf(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
    }
    var lastOrderDate by lastOrderDateState
    val shopCodeState = remember { mutableStateOf("") }
    var shopCode by shopCodeState
    val latState = remember { mutableStateOf("") }
    var lat by latState
    val lngState = remember { mutableStateOf("") }
    var lng by lngState
    val locationNameState = remember { mutableStateOf("") }
    var locationName by locationNameState
    val branchNameState = remember { mutableStateOf("") }
    var branchName by branchNameState
    val branchLatState = remember { mutableStateOf("") }
    var branchLat by branchLatState
    val branchLngState = remember { mutableStateOf("") }
    var branchLng by branchLngState
    val selectedBranchState = remember { mutableStateOf("") }
    var selectedBranch by selectedBranchState
    val truckState = remember { mutableStateOf("") }
    var truck by truckState
    val tankCodeState = remember { mutableStateOf("") }
    var tankCode by tankCodeState
    val tankNameState = remember { mutableStateOf("") }
    var tankName by tankNameState
    // A separate capacity holder for the tank form, so it does not share a value with the shop
    // form's tankCapacity.
    val tankCapacityIntState = remember { mutableStateOf("") }
    var tankCapacityInt by tankCapacityIntState
    val tankHeightState = remember { mutableStateOf("") }
    var tankHeight by tankHeightState
    val tankTypeState = remember { mutableStateOf("") }
    var tankType by tankTypeState

    // Load the pick lists needed by the form that is being opened.
    LaunchedEffect(step) {
        // The effect is keyed on step, so it runs each time the step changes and is cancelled if
        // the step changes again mid-load. Entering "shop" or "update" reloads clients, locations
        // and shop types. The lists are never cleared, so rows from an earlier load stay on screen
        // until the new load writes over them.
        if (step == "shop" || step == "update") {
            withContext(Dispatchers.IO) {
                loadAccountsRegistrationData(clientsState, locationsState, typesState)
            }
        }
        // The branch list is loaded both for the "branch" form and for the "update_branch" picker,
        // which is the only step that shows it.
        if (step == "branch" || step == "update_branch") {
            withContext(Dispatchers.IO) { loadBranchRows(branchesState) }
        }
    }

    // Leaving the screen returns to the app route on the Services tab and clears the output, so
    // the next screen starts without this screen's result.
    Page("Registration", {
        gate.route = "app"
        gate.tab = "Services"
        gate.output = ""
    }) {
        // A step key that matches no branch renders only the Result text at the bottom.
        when (step) {
            "menu" -> {
                Text("Same registration as admin web — pick a task.", modifier = Modifier.padding(bottom = 12.dp), color = muted)
                // Each entry pairs a label with the step key that StepAdvance receives together
                // with the step holder.
                listOf(
                    "Register client" to "client",
                    "Register shop" to "shop",
                    "Register location" to "location",
                    "Register branch" to "branch",
                    "Register truck" to "truck",
                    "Register tank" to "tank",
                    "Update client / shop / …" to "update"
                ).forEach { (label, key) ->
                    LinkRow(label, StepAdvance(key, gate, stepState))
                }
            }

            "client" -> {
                Field("First name", clientFirst, { clientFirst = it })
                Field("Last name", clientLast, { clientLast = it })
                Field("Contact number", contact, { contact = it })
                // The action gets the three holders rather than their values, so it reads the
                // fields as they are when the button is pressed, not as they were at composition.
                AppButton("Save client", enabled = !gate.busy, AccountsRegistrationSubmitAction(gate, clientFirstState, clientLastState, contactState))
                LinkRow("Back") { step = "menu" }
            }

            "shop" -> {
                Text("Client", color = blue, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Only the first 30 clients are offered, so a client beyond that cannot be picked
                // here. The display name joins the non-blank first and last names, so a row with
                // only a first name shows that name alone, and a row with neither shows "Client
                // 12" for id 12. A row with no id gets the string "null" as its id.
                clients.take(30).forEach { row ->
                    val id = row.opt("id").toString()
                    val name = listOf(row.optString("first_name"), row.optString("last_name"))
                        .filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Client $id" }
                    // PickIdRow marks this row as selected when selectedClient equals its id
                    // string.
                    PickIdRow(id, selectedClient, name, AccountsRegistrationSetClientId(id, selectedClientState))
                }
                Text("Location", color = blue, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                // Locations are also capped at 30. Shop types, in the next loop, have no cap.
                locations.take(30).forEach { row ->
                    val id = row.opt("id").toString()
                    val name = row.optString("location").ifBlank { "Location $id" }
                    PickIdRow(id, selectedLocation, name, AccountsRegistrationSetLocationId(id, selectedLocationState))
                }
                Text("Shop type", color = blue, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                types.forEach { row ->
                    val id = row.opt("id").toString()
                    val name = row.optString("type").ifBlank { "Type $id" }
                    PickIdRow(id, selectedType, name, AccountsRegistrationSetTypeId(id, selectedTypeState))
                }
                Field("Shop name", shopName, { shopName = it })
                Field("Tank capacity (L)", tankCapacity, { tankCapacity = it })
                Field("Order frequency (days)", orderFrequency, { orderFrequency = it })
                AppDateField("Last order date", lastOrderDate, { lastOrderDate = it })
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // weight(1f) lets the code field take all the width left beside the Next code
                    // link.
                    Field("Shop code", shopCode, { shopCode = it }, Modifier.weight(1f))
                    Text(
                        "Next code",
                        // Fills the shop code, and the field stays editable afterwards.
                        modifier = Modifier.padding(top = 28.dp).clickable(onClick = ShopCodeFetch(gate, shopCodeState)),
                        color = blue,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Field("Latitude (optional)", lat, { lat = it })
                Field("Longitude (optional)", lng, { lng = it })
                // Ten holders go to the action, so it reads every shop field at the moment of the
                // tap, including the optional coordinates, which may still be blank.
                AppButton("Register shop", enabled = !gate.busy, RegisterShopAction(
                    gate,
                    selectedClientState, selectedLocationState, selectedTypeState,
                    lastOrderDateState,
                    shopNameState, tankCapacityState, orderFrequencyState, shopCodeState, latState, lngState
                ))
                LinkRow("Back") { step = "menu" }
            }

            "location" -> {
                Field("Location name", locationName, { locationName = it })
                AppButton("Save location", enabled = !gate.busy, RegisterLocationAction(gate, locationNameState))
                LinkRow("Back") { step = "menu" }
            }

            "branch" -> {
                Field("Branch name", branchName, { branchName = it })
                // These coordinate fields are the same holders the update_branch form edits, so
                // typing here also changes what that form shows.
                Field("Latitude", branchLat, { branchLat = it })
                Field("Longitude", branchLng, { branchLng = it })
                AppButton("Save branch", enabled = !gate.busy, RegisterBranchAction(gate, branchNameState, branchLatState, branchLngState))
                LinkRow("Back") { step = "menu" }
            }

            "truck" -> {
                Field("Registration number", truck, { truck = it })
                AppButton("Save truck", enabled = !gate.busy, RegisterTruckAction(gate, truckState))
                LinkRow("Back") { step = "menu" }
            }

            "tank" -> {
                Field("Code", tankCode, { tankCode = it })
                Field("Name", tankName, { tankName = it })
                Field("Capacity", tankCapacityInt, { tankCapacityInt = it })
                Field("Height", tankHeight, { tankHeight = it })
                Field("Type", tankType, { tankType = it })
                AppButton("Save tank", enabled = !gate.busy, RegisterTankAction(gate, tankCodeState, tankNameState, tankCapacityIntState, tankHeightState, tankTypeState))
                LinkRow("Back") { step = "menu" }
            }

            "update" -> {
                Text("Open the update form for a registry row.", color = muted)
                // The client, shop, location, truck and tank updates each hand only the gate to
                // their action and leave this screen's step unchanged.
                LinkRow("Update client", OpenUpdateClientJobAction(gate))
                LinkRow("Update shop", OpenUpdateShopJobAction(gate))
                LinkRow("Update location", OpenUpdateLocationJobAction(gate))
                // Only the branch update stays on this screen, switching to the in-screen
                // "update_branch" form. The other kinds open their update job.
                LinkRow("Update branch", UpdateBranchStepAction(gate, stepState))
                LinkRow("Update truck", OpenUpdateTruckJobAction(gate))
                LinkRow("Update tank", OpenUpdateTankJobAction(gate))
                LinkRow("Back") { step = "menu" }
            }

            "update_branch" -> {
                Text("Branch", color = blue, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // The branch list comes from the effect above, which loads it when this step
                // opens. Only the first 30 branches are offered.
                branches.take(30).forEach { obj ->
                    val id = obj.opt("id").toString()
                    val name = obj.optString("name").ifBlank { "Branch $id" }
                    // Picking a branch copies its name and coordinates into the shared branch fields.
                    // Those fields are the same ones the "branch" form uses, so values carry between
                    // the two forms.
                    PickIdRow(id, selectedBranch, name, SelectBranchAction(id, obj, selectedBranchState, branchNameState, branchLatState, branchLngState))
                }
                Field("Branch name", branchName, { branchName = it })
                Field("Latitude", branchLat, { branchLat = it })
                Field("Longitude", branchLng, { branchLng = it })
                // The button stays disabled until a branch has been picked, because the update
                // needs the selected branch id.
                AppButton("Update branch", enabled = !gate.busy && selectedBranch.isNotBlank(), UpdateBranchAction(gate, selectedBranchState, branchNameState, branchLatState, branchLngState))
                LinkRow("Back") { step = "menu" }
            }
        }
        // Result sits below every step, so an output written by any action stays visible while
        // moving between steps until something clears it.
        Result(gate.output)
    }
}

// Asks the server for the next shop code and stores it on the main thread when it is not blank.
internal fun fetchNextCode(gate: Gate, state: MutableState<String>) {
    gate.run {
        // The request runs inside the block handed to gate.run, and its raw reply text is parsed
        // below.
        val s = Api.get("get_next_shop_code.php")
        // A reply that is not a JSON object gives null here, and the code then falls back to an
        // empty string.
        val j = runCatching { JSONObject(s) }.getOrNull()
        // The code is taken from the first usable key in order: shop_code, then code, then
        // next_code. For a reply of {"code":"S-014"}, shop_code is missing, optString gives "" and
        // takeIf rejects it, so code supplies "S-014". If no key is present, opt gives null and
        // the result is "".
        val code = j?.optString("shop_code")?.takeIf { it.isNotBlank() } ?: j?.optString("code")?.takeIf { it.isNotBlank() } ?: j?.opt("next_code")?.toString() ?: ""
        // The result is handed to the main looper so the Compose state is touched from the main
        // thread. A blank code is dropped, so a failed or empty reply never reaches
        // the shop code field.
        Handler(Looper.getMainLooper()).post { if (code.isNotBlank()) { ShopCodeChanged(state)(code) } }
        ""
    }
}

// Finance requests screen: loads the request list, shows each request as a card and offers a way
// back into the app.
@Composable
fun FinanceRequestsScreen(gate: Gate, title: String = "Finance requests") {
    // An empty string means the fetch has not returned yet and keeps "Loading…" on screen. Approve
    // and Decline empty it, so the list is fetched again once their request is done.
    val listJsonState = remember { mutableStateOf("") }
    // rowsFrom reparses this text on every recomposition. The holder, not the value, goes to the
    // loader and to the per-row actions, so each of them can replace or empty it.
    val listJson by listJsonState
    // The effect is also keyed on gate.busy. If the list is emptied while a request is still
    // running, the check fails then, runs again when busy turns false, and only at that point
    // fetches the list.
    LaunchedEffect(listJson, gate.busy) { if (listJson.isEmpty() && !gate.busy) withContext(Dispatchers.IO) { loadFinanceRequests(listJsonState) } }
    // Accountants return to the Payments tab and all other roles to Services. The output is
    // cleared either way.
    Page(title, onBack = { gate.route = "app"; gate.tab = if (gate.role == "accountant") "Payments" else "Services"; gate.output = "" }) {
        val rows = rowsFrom(listJson)
        // An empty text means the load has not finished. A reply that yields no rows shows "No
        // requests." instead.
        if (listJson.isEmpty()) Text("Loading…", color = ink)
        else if (rows.isEmpty()) Text("No requests.", color = ink)
        rows.forEach { row ->
            val id = row.opt("id")?.toString() ?: ""
            // Blank values and the literal string "null", which opt(...).toString() gives for a
            // JSON null id, are left off the card. Detail falls back to the entry field when
            // request is blank.
            val fields = listOf(
                "Request" to id,
                "Status" to row.optString("status"),
                "Requestor" to row.optString("requestor"),
                "Detail" to row.optString("request").ifBlank { row.optString("entry") },
            ).filter { it.second.isNotBlank() && it.second != "null" }
            RecordCard(fields) { FinanceRequestActions(id, gate, listJsonState) }
        }
        Result(gate.output)
    }
}

@Composable
fun ClientTransactionsScreen(gate: Gate) {
    // Keyed on the user id, so the effect runs again for a new user. Each load is skipped when its
    // JSON is already non-empty, so data cached on the gate is not fetched again when the screen
    // reopens.
    LaunchedEffect(gate.userId) {
        if (gate.accountJson.isEmpty()) gate.loadAccount()
        if (gate.deliveriesJson.isEmpty()) gate.loadClientRecords()
    }
    // remember(gate) keeps the same back lambda across recompositions as long as the gate instance
    // does not change.
    val onBack = remember(gate) { { gate.route = "client_orders"; gate.output = "" } }
    Page("Transactions", onBack) {
        Text("Bills, payments, and deliveries — newest first.", modifier = Modifier.padding(bottom = 12.dp), color = muted)
        val account = accountObject(gate.accountJson)
        // The list is rebuilt from the account and delivery JSON on every recomposition, then
        // sorted and capped.
        val rows = mutableListOf<ClientTransactionsTxn>()
        account?.optJSONArray("bills")?.let { records ->
            for (index in 0 until records.length()) {
                // Bill detail joins date, litres and amount. A missing litres value makes opt
                // return null, which prints as "null L" and is filtered out, so a bill with 500
                // litres shows "date · 500 L · amount" and one without litres shows only "date ·
                // amount". A blank shop or status falls back to "Bill", and the bill id becomes
                // the invoice id.
                records.optJSONObject(index)?.let { bill: JSONObject ->
                    rows.add(
                        ClientTransactionsTxn(
                            bill.optString("date"),
                            bill.optString("shop").ifBlank { "Bill" },
                            listOf(bill.optString("date"), "${bill.opt("litres")} L", kes(bill.optDouble("amount"))).filterNot { it.isBlank() || it == "null L" }.joinToString(" · "),
                            bill.optString("status").ifBlank { "Bill" },
                            bill.opt("id")?.toString().orEmpty(),
                        ),
                    )
                }
            }
        }
        account?.optJSONArray("payments")?.let { records ->
            for (index in 0 until records.length()) {
                // Payments get the title "M-Pesa" plus the receipt, the status "Paid" and an empty
                // invoice id, so no payment row offers an Invoice action.
                records.optJSONObject(index)?.let { payment: JSONObject ->
                    rows.add(
                        ClientTransactionsTxn(
                            payment.optString("date"),
                            "M-Pesa ${payment.optString("receipt")}",
                            listOf(payment.optString("date"), "account ${payment.optString("account")}", kes(payment.optDouble("amount"))).filter { it.isNotBlank() }.joinToString(" · "),
                            "Paid",
                            "",
                        ),
                    )
                }
            }
        }
        // For a delivery, billed_qty of 300 gives "date · 300 L". A missing, JSON-null or blank
        // quantity leaves only the date. The delivery id serves as the invoice id, so deliveries
        // get an Invoice action as bills do.
        rowsFrom(gate.deliveriesJson).forEach { delivery ->
            val qty = delivery.opt("billed_qty")?.toString().orEmpty()
            rows.add(ClientTransactionsTxn(delivery.optString("date"), delivery.optString("shop_name").ifBlank { "Delivery" }, listOf(delivery.optString("date"), if (qty.isNotBlank() && qty != "null") "$qty L" else "").filter { it.isNotBlank() }.joinToString(" · "), "Delivered", delivery.opt("id")?.toString().orEmpty()))
        }
        // Sorting happens before the 50-row cap below, so the cap keeps the rows the comparator
        // places first.
        rows.sortWith(ClientTransactionsByDateDescending())
        if (rows.isEmpty()) Text("Nothing yet.", color = ink)
        rows.take(50).forEach { row ->
            val actions = if (row.invoiceId.isBlank()) {
                emptyList()
            } else {
                // remember keyed on gate and row reuses the action object across recompositions
                // while both keys compare equal. Because the call sits inside the loop, it is
                // keyed by its position in the list.
                val action = remember(gate, row) { ClientTransactionOpenInvoice(gate, row) }
                listOf("Invoice" to action)
            }
            MoneyRow(row.title, row.detail, row.status, actions = actions)
        }
    }
}

// The payment queue panel: it keeps the
// queue JSON in state, loads it when the gate output changes, and lists each
// unmatched receipt with an auto-match action.
@Composable
fun PaymentQueuePanel(gate: Gate, onRefresh: () -> Unit) {
    // Starts empty and is replaced by the loader that the gate.output effect runs.
    val queueJsonState = remember { mutableStateOf("") }
    val queueJson by queueJsonState
    // Refresh the queue panel when it becomes active.
    LaunchedEffect(Unit) { onRefresh() }
    // Reload the queue whenever the gate output changes.
    LaunchedEffect(gate.output) { withContext(Dispatchers.IO) { LoadPaymentQueue(queueJsonState).load() } }
    Text("Unmatched Paybill queue", color = blue, fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.padding(top = 16.dp))
    // Because the queue reloads on every change of gate.output, any action that writes a new
    // output also triggers a fresh queue fetch.
    val rows = rowsFrom(queueJson)
    if (rows.isEmpty()) Text("No unmatched receipts in queue.", color = muted, fontSize = 13.sp)
    rows.forEach { r ->
        val trans = r.optString("TransID")
        // TransAmount is read with opt and toString so a numeric amount prints as given. A missing
        // amount, like any other blank value, is dropped from the card.
        RecordCard(listOf(
            "Date" to r.optString("date"),
            "TransID" to trans,
            "Amount" to (r.opt("TransAmount")?.toString() ?: ""),
            "Account on receipt" to r.optString("BillRefNumber")
        ).filter { it.second.isNotBlank() }) {
            // The action receives TransID exactly as read, which is an empty string when the
            // receipt has no TransID.
            Text("Auto-match", fontWeight = FontWeight.SemiBold, color = blue,
                modifier = Modifier.clickable(onClick = AutoMatchPaymentAction(gate, trans)))
        }
    }
}

/**
 * Link menu for staff logins and customer accounts. It holds no state of its own and shows the
 * gate output at the bottom, and leaving it returns to the Services tab with the output cleared.
 */
@Composable
fun AdminUserAccountsScreen(gate: Gate) {
    Page("User accounts", { gate.route = "app"; gate.tab = "Services"; gate.output = "" }) {
        Text("Staff logins (office & field) and customer registration + app signup codes.", color = muted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 12.dp))
        Text("Staff logins", color = blue, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 4.dp))
        // Each link clears gate.output as it opens its job or screen, so the next screen does not
        // show a result left over from this one.
        LinkRow("All staff users", AdminOpenStaffUsers(gate))
        LinkRow("Create staff user", AdminOpenCreateStaffUser(gate))
        LinkRow("Update staff user", AdminOpenUpdateStaffUser(gate))
        LinkRow("Restrict / restore staff login", AdminOpenBlockStaffUser(gate))
        LinkRow("Reset staff password", AdminOpenResetStaffPassword(gate))
        LinkRow("Drivers & turn boys", AdminNavigateToHrStaff(gate))
        Text("Customer accounts", color = blue, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
        // Customer links navigate to other screens or open jobs. Each one takes only the gate.
        LinkRow("Registration & updates", AdminNavigateToAccounts(gate))
        LinkRow("Clients list", AdminOpenClients(gate))
        LinkRow("Register client", AdminOpenRegisterClient(gate))
        LinkRow("Update client", AdminOpenUpdateClient(gate))
        LinkRow("Client signup code", AdminOpenClientSignupCode(gate))
        LinkRow("Verify signup code", AdminOpenVerifySignupCode(gate))
        Result(gate.output)
    }
}

// HR screen for registering, updating and restricting drivers, one step at a time.
@Composable
fun HrStaffScreen(gate: Gate) {
    // Steps run from menu to register, or to update_pick and then update_form, or to
    // restrict_pick. Each form field is a holder shared by the register and update forms.
    val stepState = remember { mutableStateOf("menu") }
    var step by stepState
    val staffState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var staff by staffState
    val userIdState = remember { mutableStateOf("") }
    var userId by userIdState
    val firstNameState = remember { mutableStateOf("") }
    var firstName by firstNameState
    val middleNameState = remember { mutableStateOf("") }
    var middleName by middleNameState
    val lastNameState = remember { mutableStateOf("") }
    var lastName by lastNameState
    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    // Role and status have no field on screen. These holders, starting at "driver" and "1", are
    // only passed to LoadUserForEdit and UpdateUserAction.
    val oRoleState = remember { mutableStateOf("driver") }
    val oStatusState = remember { mutableStateOf("1") }
    // A counter used only as an effect key. BlockUserAction receives the holder, and any change to
    // its value reloads the driver list.
    val restrictRevisionState = remember { mutableStateOf(0) }
    var restrictRevision by restrictRevisionState

    // Reload the driver list whenever a pick step is shown or a restriction changed.
    LaunchedEffect(step, restrictRevision) {
        // Only the two pick steps load drivers. The list is not cleared between loads, so "Loading
        // drivers…" appears only while it is empty, which also covers a server reply with no
        // drivers.
        if (step == "update_pick" || step == "restrict_pick") {
            withContext(Dispatchers.IO) { loadDriverStaff(staffState) }
        }
    }

    Page("Staff & drivers", { gate.route = "app"; gate.tab = "Services"; gate.output = "" }) {
        when (step) {
            "menu" -> {
                Text("Same as admin Register / Update user — focused on drivers.", color = muted, modifier = Modifier.padding(bottom = 12.dp))
                // Clearing the output as each step opens keeps an earlier result from showing
                // under the new form.
                LinkRow("Register driver") { step = "register"; gate.output = "" }
                LinkRow("Update driver") { step = "update_pick"; gate.output = "" }
                LinkRow("Restrict / restore driver access") { step = "restrict_pick"; gate.output = "" }
                LinkRow("All staff (list)", OpenStaffJobAction(gate))
            }
            "register" -> {
                // The register form uses the same holders that LoadUserForEdit receives, so after
                // editing a driver it opens with that driver's values still filled in.
                Field("First name", firstName, FirstNameChanged(firstNameState))
                Field("Middle name", middleName, MiddleNameChanged(middleNameState))
                Field("Last name", lastName, LastNameChanged(lastNameState))
                Field("Phone (9 digits)", phone, PhoneChanged(phoneState))
                Field("Email", email, EmailChanged(emailState))
                Text("Saving shows the email and password. Sign in on the app with that email and password.", color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                AppButton("Save driver", !gate.busy, CreateDriverAction(gate, firstNameState, middleNameState, lastNameState, phoneState, emailState))
                LinkRow("Back") { step = "menu" }
            }
            "update_pick" -> {
                Text("Pick a driver", color = blue, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                if (staff.isEmpty()) Text("Loading drivers…", color = muted)
                // Only the first 40 drivers are listed. The label joins name, trimmed phone and
                // the restricted suffix. A driver with status "blocked" reads "name · phone ·
                // Restricted", and a name that is blank on both parts falls back to "Driver 7" for
                // id 7.
                staff.take(40).forEach { u ->
                    val id = u.opt("id").toString()
                    val nm = listOf(u.optString("first_name"), u.optString("last_name")).filter { it.isNotBlank() }.joinToString(" ")
                        .ifBlank { "Driver $id" }
                    val ph = u.optString("phone_number").trim()
                    val st = u.opt("status")?.toString() ?: ""
                    // A row counts as selected when the current userId equals its id.
                    // LoadUserForEdit receives the row, the field holders and the step holder.
                    PickRow(
                        "$nm · $ph${driverStatusLabel(st)}",
                        userId == id,
                        LoadUserForEdit(id, u, gate, userIdState, firstNameState, middleNameState, lastNameState, phoneState, emailState, oRoleState, oStatusState, stepState),
                    )
                }
                LinkRow("Back") { step = "menu" }
            }
            "update_form" -> {
                Field("First name", firstName, UpdateFormFirstNameChanged(firstNameState))
                Field("Middle name", middleName, UpdateFormMiddleNameChanged(middleNameState))
                Field("Last name", lastName, UpdateFormLastNameChanged(lastNameState))
                Field("Phone", phone, UpdateFormPhoneChanged(phoneState))
                Field("Email", email, UpdateFormEmailChanged(emailState))
                // Saving needs a userId, which only picking a driver on the previous step
                // provides.
                AppButton(
                    "Save changes",
                    !gate.busy && userId.isNotBlank(),
                    UpdateUserAction(gate, userIdState, firstNameState, middleNameState, lastNameState, oRoleState, oStatusState, phoneState, emailState),
                )
                // Back returns to the driver list, not to the menu, so another driver can be
                // picked.
                LinkRow("Back") { step = "update_pick" }
            }
            "restrict_pick" -> {
                Text("Restricted drivers cannot sign in or start trips.", color = muted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
                if (staff.isEmpty()) Text("Loading drivers…", color = muted)
                staff.take(40).forEach { u ->
                    val id = u.opt("id").toString()
                    val nm = listOf(u.optString("first_name"), u.optString("last_name")).filter { it.isNotBlank() }.joinToString(" ")
                        .ifBlank { "Driver $id" }
                    val ph = u.optString("phone_number").trim()
                    // opt gives null for a missing status, and the nullable equals then returns
                    // false, so such a driver is offered "Restrict access". The comparison ignores
                    // case, so "Blocked" also counts.
                    val blocked = u.opt("status")?.toString().equals("blocked", ignoreCase = true)
                    LinkRow(
                        (if (blocked) "Restore access" else "Restrict access") + " · $nm · $ph${driverStatusLabel(u.opt("status")?.toString() ?: "")}",
                        BlockUserAction(gate, id, restrictRevisionState),
                    )
                }
                LinkRow("Back") { step = "menu" }
            }
        }
        Result(gate.output)
    }
}

/**
 * Returns a suffix that already starts with its separator, so callers append it directly.
 * "BLOCKED" gives " · Restricted", while any other status, such as "1", adds nothing.
 */
private fun driverStatusLabel(s: String): String = if (s.equals("blocked", ignoreCase = true)) " \u00b7 Restricted" else ""

/**
 * Compares ids as strings, so a row is selected only when its id text equals the selected text
 * exactly.
 */
@Composable
internal fun PickIdRow(id: String, selected: String, label: String, onPick: () -> Unit) {
    PickRow(label, selected == id, onPick)
}

/**
 * The report choice starts at "1" (Clients list). Clients are loaded once, when the screen first
 * composes, because the effect is keyed on Unit.
 */
@Composable
fun AccountReportsScreen(gate: Gate) {
    val report = remember { mutableStateOf("1") }
    val clientId = remember { mutableStateOf("") }
    val clients = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { loadAccountReportClients(clients) }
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
        Text("Select report", color = blue, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        reports.forEach { (id, label) -> PickIdRow(id, report.value, label, ReportChosen(id, report)) }
        // The client picker appears only for report 7. Choosing another report hides it but keeps
        // clientId, and ReportGenerate receives both holders whatever report is chosen.
        if (report.value == "7") {
            Text(
                "Client",
                color = blue,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 12.dp)
            )
            // Only the first 40 clients are offered. The name falls back to "Client 9" for id 9
            // when both name parts are blank.
            clients.value.take(40).forEach { c ->
                val id = c.opt("id").toString()
                val name = listOf(c.optString("first_name"), c.optString("last_name"))
                    .filter { it.isNotBlank() }.joinToString(" ")
                PickIdRow(id, clientId.value, name.ifBlank { "Client $id" }, ClientIdChosen(id, clientId))
            }
        }
        AppButton("Open PDF", enabled = !gate.busy, onClick = ReportGenerate(gate, report, clientId))
        Result(gate.output)
    }
}
