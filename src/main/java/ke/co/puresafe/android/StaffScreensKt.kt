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
  var step by remember { mutableStateOf("menu") }
  var staff by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
  var userId by remember { mutableStateOf("") }
  var firstName by remember { mutableStateOf("") }
  var middleName by remember { mutableStateOf("") }
  var lastName by remember { mutableStateOf("") }
  var phone by remember { mutableStateOf("") }
  var email by remember { mutableStateOf("") }
  var oRole by remember { mutableStateOf("driver") }
  var oStatus by remember { mutableStateOf("1") }
  // Counter bumped only to re-run the reload effect after a restrict call; its value is never read
  // otherwise.
  var restrictRevision by remember { mutableStateOf(0) }

  // Reload the driver list whenever a pick step is shown or a restriction changed.
  LaunchedEffect(step, restrictRevision) {
    // Each entry into a pick step loads a fresh list; other steps never load.
    if (step == "update_pick" || step == "restrict_pick") {
      withContext(Dispatchers.IO) { staff = loadStaffList() }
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
        LinkRow("All staff (list)") { loadStaffList(gate) }
      }
      "register" -> {
        Field("First name", firstName) { firstName = it }
        Field("Middle name", middleName) { middleName = it }
        Field("Last name", lastName) { lastName = it }
        Field("Phone (9 digits)", phone) { phone = it }
        Field("Email", email) { email = it }
        Text("Saving shows the email and password. Sign in on the app with that email and password.", color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        AppButton("Save driver", !gate.busy) {
          Api.registerUser(gate, "driver", firstName, middleName, lastName, phone, email)
          firstName = ""; middleName = ""; lastName = ""; phone = ""; email = ""
        }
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
          PickRow("$nm · $ph${driverStatusLabel(st)}", userId == id) {
            userId = id
            firstName = u.optString("first_name")
            // A stored "-" middle name is shown as an empty field.
            middleName = u.optString("middle_name").takeIf { it != "-" } ?: ""
            lastName = u.optString("last_name")
            phone = u.optString("phone_number")
            email = u.optString("email")
            val r = u.opt("role")
            // Only a numeric role of 2 maps to "admin"; any other or missing role becomes
            // "driver". Role and status are carried into the update unchanged.
            oRole = if (r is Number && r.toInt() == 2) "admin" else "driver"
            oStatus = u.opt("status")?.toString() ?: ""
            gate.output = ""
            step = "update_form"
          }
        }
        LinkRow("Back") { step = "menu" }
      }
      "update_form" -> {
        Field("First name", firstName) { firstName = it }
        Field("Middle name", middleName) { middleName = it }
        Field("Last name", lastName) { lastName = it }
        Field("Phone", phone) { phone = it }
        Field("Email", email) { email = it }
        // Disabled until a driver has been picked, since the update needs its id.
        AppButton("Save changes", !gate.busy && userId.isNotBlank()) {
          Api.updateUser(gate, userId, firstName, middleName, lastName, oRole, oStatus, phone, email)
        }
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
          ) {
            Api.postJson(
              gate,
              mapOf(
                "app_resource_endpoints" to "restrict_user",
                "id" to id,
                "ClientSystem" to Config.ANDROID_CLIENT,
              ),
            ) {
              // Only a reply with success true triggers a reload, so a failed call leaves the
              // shown statuses as they were.
              if (it.optBoolean("success")) restrictRevision += 1
            }
          }
        }
        LinkRow("Back") { step = "menu" }
      }
    }
    Result(gate.output)
  }
}
