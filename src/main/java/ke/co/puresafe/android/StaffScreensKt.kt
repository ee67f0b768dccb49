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
import org.json.JSONObject

// HR screen for registering, updating and restricting drivers, one step at a time.
@Composable
fun HrStaffScreen(gate: Gate) {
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
    val oRoleState = remember { mutableStateOf("driver") }
    val oStatusState = remember { mutableStateOf("1") }
    // Counter bumped only to re-run the reload effect after a restrict call; its value is never read
    // otherwise.
    val restrictRevisionState = remember { mutableStateOf(0) }
    var restrictRevision by restrictRevisionState

    // Reload the driver list whenever a pick step is shown or a restriction changed.
    LaunchedEffect(step, restrictRevision) {
        // Each entry into a pick step loads a fresh list; other steps never load.
        if (step == "update_pick" || step == "restrict_pick") {
            withContext(Dispatchers.IO) { loadDriverStaff(staffState) }
        }
    }

    // Back leaves this screen for the Services tab and clears the output.
    Page("Staff & drivers", { gate.route = "app"; gate.tab = "Services"; gate.output = "" }) {
        when (step) {
            "menu" -> {
                Text("Same as admin Register / Update user — focused on drivers.", color = muted, modifier = Modifier.padding(bottom = 12.dp))
                LinkRow("Register driver") { step = "register"; gate.output = "" }
                LinkRow("Update driver") { step = "update_pick"; gate.output = "" }
                LinkRow("Restrict / restore driver access") { step = "restrict_pick"; gate.output = "" }
                LinkRow("All staff (list)", OpenStaffJobAction(gate))
            }
            "register" -> {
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
                // Only the first 40 entries are rendered.
                staff.take(40).forEach { u ->
                    val id = u.opt("id").toString()
                    val nm = listOf(u.optString("first_name"), u.optString("last_name")).filter { it.isNotBlank() }.joinToString(" ")
                        .ifBlank { "Driver $id" }
                    val ph = u.optString("phone_number").trim()
                    val st = u.opt("status")?.toString() ?: ""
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
                // Disabled until a driver has been picked, since the update needs its id.
                AppButton(
                    "Save changes",
                    !gate.busy && userId.isNotBlank(),
                    UpdateUserAction(gate, userIdState, firstNameState, middleNameState, lastNameState, oRoleState, oStatusState, phoneState, emailState),
                )
                // Returning to the pick step changes the step key, so the list reloads.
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
                    // A null status counts as not blocked, and "Blocked" matches as well as "blocked".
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
 * Yields a suffix only for a "blocked" status, ignoring case, and an empty string otherwise, so it
 * can be appended directly.
 */
private fun driverStatusLabel(s: String): String = if (s.equals("blocked", ignoreCase = true)) " \u00b7 Restricted" else ""

@Composable
internal fun PickIdRow(id: String, selected: String, label: String, onPick: () -> Unit) {
    PickRow(label, selected == id, onPick)
}

@Composable
fun AccountReportsScreen(gate: Gate) {
    val report = remember { mutableStateOf("1") }
    val clientId = remember { mutableStateOf("") }
    val clients = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition, loading clients off the main thread.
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
        // The client picker appears only for the "Client shops list" report, and a chosen client
        // is kept when another report is selected.
        if (report.value == "7") {
            Text(
                "Client",
                color = blue,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 12.dp)
            )
            // Only the first 40 clients are offered for picking; the rest stay unreachable from
            // this list.
            clients.value.take(40).forEach { c ->
                val id = c.opt("id").toString()
                val name = listOf(c.optString("first_name"), c.optString("last_name"))
                    .filter { it.isNotBlank() }.joinToString(" ")
                // Falls back to "Client <id>" when both name fields are blank.
                PickIdRow(id, clientId.value, name.ifBlank { "Client $id" }, ClientIdChosen(id, clientId))
            }
        }
        AppButton("Open PDF", enabled = !gate.busy, onClick = ReportGenerate(gate, report, clientId))
        Result(gate.output)
    }
}
