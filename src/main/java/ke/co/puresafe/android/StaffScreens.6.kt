package ke.co.puresafe.android

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AdminUserAccountsScreen(gate: Gate) {
    // Opens the staff job with the given title, if one exists.
    fun openJobTitle(title: String) { jobs.firstOrNull { it.title == title }?.let { openStaffJob(gate, it) } }

    // Back returns to the Services tab of the app route and clears output the same way.
    Page("User accounts", { gate.route = "app"; gate.tab = "Services"; gate.output = "" }) {
        Text("Staff logins (office & field) and customer registration + app signup codes.", color = muted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 12.dp))
        Text("Staff logins", color = blue, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 4.dp))
        // Each link clears gate.output before switching route, so the next screen does not show a
        // result left over from this one.
        LinkRow("All staff users") { gate.output = ""; gate.route = "staffUsers" }
        LinkRow("Create staff user") { gate.output = ""; gate.route = "staffUserCreate" }
        LinkRow("Update staff user") { gate.output = ""; gate.route = "staffUserUpdate" }
        LinkRow("Restrict / restore staff login") { gate.output = ""; gate.route = "staffUserRestrict" }
        LinkRow("Reset staff password") { gate.output = ""; gate.route = "staffUserPassword" }
        LinkRow("Drivers & turn boys") { gate.output = ""; gate.route = "drivers" }
        Text("Customer accounts", color = blue, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
        // Unlike the other links, this row opens a staff job by exact title match instead of
        // setting a route; if no job has that title, the tap does nothing.
        LinkRow("Registration & updates") { openJobTitle("Account administration") }
        LinkRow("Clients list") { gate.output = ""; gate.route = "clients" }
        LinkRow("Register client") { gate.output = ""; gate.route = "clientRegister" }
        LinkRow("Update client") { gate.output = ""; gate.route = "clientUpdate" }
        LinkRow("Client signup code") { gate.output = ""; gate.route = "clientSignupCode" }
        LinkRow("Verify signup code") { gate.output = ""; gate.route = "verifySignupCode" }
        Result(gate.output)
    }
}
