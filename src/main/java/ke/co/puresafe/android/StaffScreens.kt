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

/**
 * This tries rowsFrom first. If that finds nothing, the text is parsed as a bare JSON array.
 * Non-object entries are dropped, and anything that fails to parse gives an empty list instead of
 * an exception.
 */
private fun apiRows(text: String): List<JSONObject> {
    val rows = rowsFrom(text)
    if (rows.isNotEmpty()) return rows
    return try {
        // Input is trimmed before parsing, and at most 80 elements are read. For example, a
        // 100-element array yields at most 80 rows.
        val arr = JSONArray(text.trim())
        (0 until arr.length().coerceAtMost(80)).mapNotNull { arr.optJSONObject(it) }
    } catch (_: Exception) {
        emptyList()
    }
}

@Composable
fun AccountsRegistrationScreen(gate: Gate) {
    var step by remember { mutableStateOf("menu") }
    var clients by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var locations by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var types by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var branches by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var clientFirst by remember { mutableStateOf("") }
    var clientLast by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    var selectedClient by remember { mutableStateOf("") }
    var selectedLocation by remember { mutableStateOf("") }
    var selectedType by remember { mutableStateOf("") }
    var shopName by remember { mutableStateOf("") }
    var tankCapacity by remember { mutableStateOf("") }
    // Order frequency starts at 7 days.
    var orderFrequency by remember { mutableStateOf("7") }
    var lastMaintenanceDate by remember {
        // Defaults to today. Locale.US keeps the digits ASCII and the pattern fixed whatever the
        // device locale is, giving text shaped like four-digit year, month and day joined by
        // hyphens.
        mutableStateOf(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
    }
    var shopCode by remember { mutableStateOf("") }
    var lat by remember { mutableStateOf("") }
    var lng by remember { mutableStateOf("") }
    var locationName by remember { mutableStateOf("") }
    var branchName by remember { mutableStateOf("") }
    var branchLat by remember { mutableStateOf("") }
    var branchLng by remember { mutableStateOf("") }
    var selectedBranch by remember { mutableStateOf("") }
    var truck by remember { mutableStateOf("") }
    var tankCode by remember { mutableStateOf("") }
    var tankName by remember { mutableStateOf("") }
    var tankCapacityInt by remember { mutableStateOf("") }
    var tankHeight by remember { mutableStateOf("") }
    var tankType by remember { mutableStateOf("") }

    // Load the pick lists needed by the form that is being opened.
    LaunchedEffect(step) {
        // The "update" menu also triggers the shop lookups, so clients, locations and types are
        // already filled when it opens.
        if (step == "shop" || step == "update") {
            withContext(Dispatchers.IO) {
                loadShopLookups({ clients = it }, { locations = it }, { types = it })
            }
        }
        if (step == "branch" || step == "update_branch") {
            withContext(Dispatchers.IO) { loadBranches { branches = it } }
        }
    }

    // Leaving the screen clears the shared output and returns to the Services tab.
    Page("Registration", {
        gate.route = "app"
        gate.tab = "Services"
        gate.output = ""
    }) {
        when (step) {
            "menu" -> {
                Text("Same registration as admin web — pick a task.", modifier = Modifier.padding(bottom = 12.dp), color = muted)
                listOf(
                    "Register client" to "client",
                    "Register shop" to "shop",
                    "Register location" to "location",
                    "Register branch" to "branch",
                    "Register truck" to "truck",
                    "Register tank" to "tank",
                    "Update client / shop / …" to "update"
                ).forEach { (label, key) ->
                    LinkRow(label) { openForm(key, gate) { step = it } }
                }
            }

            "client" -> {
                Field("First name", clientFirst, { clientFirst = it })
                Field("Last name", clientLast, { clientLast = it })
                Field("Contact number", contact, { contact = it })
                // Every submit button is disabled while gate.busy is set, so repeated taps cannot
                // send a second request during one in flight.
                AppButton("Save client", enabled = !gate.busy) {
                    saveClient(gate, clientFirst, clientLast, contact)
                }
                LinkRow("Back") { step = "menu" }
            }

            "shop" -> {
                Text("Client", color = blue, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Only the first 30 clients are offered as picks. Locations and branches are
                // capped the same way, but shop types are not.
                clients.take(30).forEach { row ->
                    val id = row.opt("id").toString()
                    // Blank name parts are dropped before joining. For example, first "Ann" and
                    // last "" give "Ann", and both blank fall back to "Client <id>".
                    val name = listOf(row.optString("first_name"), row.optString("last_name"))
                        .filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Client $id" }
                    pickRow(id, selectedClient, name) { selectedClient = id }
                }
                Text("Location", color = blue, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                locations.take(30).forEach { row ->
                    val id = row.opt("id").toString()
                    val name = row.optString("location").ifBlank { "Location $id" }
                    pickRow(id, selectedLocation, name) { selectedLocation = id }
                }
                Text("Shop type", color = blue, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                types.forEach { row ->
                    val id = row.opt("id").toString()
                    val name = row.optString("type").ifBlank { "Type $id" }
                    pickRow(id, selectedType, name) { selectedType = id }
                }
                Field("Shop name", shopName, { shopName = it })
                Field("Tank capacity (L)", tankCapacity, { tankCapacity = it })
                Field("Order frequency (days)", orderFrequency, { orderFrequency = it })
                // Labelled as the last order date, this value is passed to registerShop in the
                // date position.
                AppDateField("Last order date", lastMaintenanceDate, { lastMaintenanceDate = it })
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // weight(1f) lets the field take the remaining width, so "Next code" keeps its
                    // natural size beside it.
                    Field("Shop code", shopCode, { shopCode = it }, Modifier.weight(1f))
                    Text(
                        "Next code",
                        modifier = Modifier.padding(top = 28.dp).clickable {
                            // Fills the shop code through the callback, and the field stays
                            // editable afterwards.
                            nextShopCode(gate) { shopCode = it }
                        },
                        color = blue,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Field("Latitude (optional)", lat, { lat = it })
                Field("Longitude (optional)", lng, { lng = it })
                AppButton("Register shop", enabled = !gate.busy) {
                    registerShop(
                        gate,
                        selectedClient, selectedLocation, selectedType,
                        lastMaintenanceDate,
                        shopName, tankCapacity, orderFrequency, shopCode, lat, lng
                    )
                }
                LinkRow("Back") { step = "menu" }
            }

            "location" -> {
                Field("Location name", locationName, { locationName = it })
                AppButton("Save location", enabled = !gate.busy) {
                    saveLocation(gate, locationName)
                }
                LinkRow("Back") { step = "menu" }
            }

            "branch" -> {
                Field("Branch name", branchName, { branchName = it })
                Field("Latitude", branchLat, { branchLat = it })
                Field("Longitude", branchLng, { branchLng = it })
                AppButton("Save branch", enabled = !gate.busy) {
                    saveBranch(gate, branchName, branchLat, branchLng)
                }
                LinkRow("Back") { step = "menu" }
            }

            "truck" -> {
                Field("Registration number", truck, { truck = it })
                AppButton("Save truck", enabled = !gate.busy) { saveTruck(gate, truck) }
                LinkRow("Back") { step = "menu" }
            }

            "tank" -> {
                Field("Code", tankCode, { tankCode = it })
                Field("Name", tankName, { tankName = it })
                Field("Capacity", tankCapacityInt, { tankCapacityInt = it })
                Field("Height", tankHeight, { tankHeight = it })
                Field("Type", tankType, { tankType = it })
                AppButton("Save tank", enabled = !gate.busy) {
                    saveTank(gate, tankCode, tankName, tankCapacityInt, tankHeight, tankType)
                }
                LinkRow("Back") { step = "menu" }
            }

            "update" -> {
                Text("Open the update form for a registry row.", color = muted)
                LinkRow("Update client") { openUpdate(gate, "client") }
                LinkRow("Update shop") { openUpdate(gate, "shop") }
                LinkRow("Update location") { openUpdate(gate, "location") }
                // Only the branch update passes a step callback, so it can switch this screen to
                // the in-screen "update_branch" form. The other kinds call openUpdate without one
                // and do not change step here.
                LinkRow("Update branch") { openUpdate(gate, "branch") { step = it } }
                LinkRow("Update truck") { openUpdate(gate, "truck") }
                LinkRow("Update tank") { openUpdate(gate, "tank") }
                LinkRow("Back") { step = "menu" }
            }

            "update_branch" -> {
                Text("Branch", color = blue, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                branches.take(30).forEach { obj ->
                    val id = obj.opt("id").toString()
                    val name = obj.optString("name").ifBlank { "Branch $id" }
                    pickRow(id, selectedBranch, name) {
                        // Picking a branch copies its name and coordinates into the shared branch
                        // fields through selectBranch. Those fields are the same ones the "branch"
                        // form uses, so values carry between the two forms.
                        selectBranch(id, obj, { selectedBranch = it }, { branchName = it }, { branchLat = it }, { branchLng = it })
                    }
                }
                Field("Branch name", branchName, { branchName = it })
                Field("Latitude", branchLat, { branchLat = it })
                Field("Longitude", branchLng, { branchLng = it })
                // Stays disabled until a branch is picked, since updateBranch needs a selected id.
                AppButton("Update branch", enabled = !gate.busy && selectedBranch.isNotBlank()) {
                    updateBranch(gate, selectedBranch, branchName, branchLat, branchLng)
                }
                LinkRow("Back") { step = "menu" }
            }
        }
        // Shown under every step, so the result of the last action stays visible after switching
        // forms.
        Result(gate.output)
    }
}
