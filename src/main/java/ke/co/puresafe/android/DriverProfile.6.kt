package ke.co.puresafe.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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

@Composable
fun DriverTripDeliveryPanel(gate: Gate) {
    // Runs once when the panel enters composition and fetches the board only if none is cached on
    // gate.
    LaunchedEffect(Unit) {
        if (gate.driverBoardJson.isEmpty()) loadDriverBoard(gate)
    }
    // A string that fails to parse gives a null board, so the panel stays on "Loading…" rather
    // than throwing during composition.
    val board = remember(gate.driverBoardJson) {
        runCatching { JSONObject(gate.driverBoardJson.trim()) }.getOrNull()
    }
    val trip = board?.optJSONObject("trip")
    val driverTrucks = remember(board) { driverTruckRows(board) }
    val tripDeliveries = remember(board) { board?.optJSONArray("trip_deliveries") ?: JSONArray() }
    var shopId by remember { mutableStateOf("") }
    var deliverLitres by remember { mutableStateOf("") }
    var selectedTruckId by remember { mutableStateOf("") }
    var shops by remember { mutableStateOf<List<JSONObject>>(emptyList()) }

    // Picks the first truck only while nothing is selected. When the truck list changes, a choice
    // the driver already made is kept.
    LaunchedEffect(driverTrucks) {
        if (selectedTruckId.isBlank() && driverTrucks.isNotEmpty()) {
            selectedTruckId = driverTrucks.first().opt("id")?.toString() ?: ""
        }
    }
    val assignedForTruck = remember(board, selectedTruckId) {
        assignedLoadForTruck(board, selectedTruckId)
    }

    // Keyed on whether a trip exists, so shops are fetched when a trip appears and not again on
    // each board refresh. A list that is already loaded is kept.
    LaunchedEffect(trip != null) {
        if (trip != null && shops.isEmpty()) {
            withContext(Dispatchers.IO) { fetchShops { shops = it } }
        }
    }

    val tripId = trip?.opt("id")?.toString() ?: ""
    val remaining = trip?.optDouble("remaining_litres") ?: 0.0
    val load = trip?.optDouble("load_litres") ?: 0.0
    val assignedLitres = assignedForTruck?.optDouble("load_litres") ?: 0.0
    // A trip can start only for a selected truck with a positive assigned load, and not while
    // another request is running.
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
                    // Leaves out a blank duration or the "—" placeholder, so the line does not end
                    // in a bare separator.
                    if (dur.isNotBlank() && dur != "—") append(" · $dur")
                }
                Text(tripMeta, Modifier.padding(top = 4.dp), color = muted, fontSize = 12.sp)
                if (tripDeliveries.length() > 0) {
                    Spacer(Modifier.height(8.dp))
                    Text("This trip", color = blue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    for (i in 0 until tripDeliveries.length()) {
                        // Entries that are not JSON objects are skipped.
                        val d = tripDeliveries.optJSONObject(i) ?: continue
                        DriverDeliveryRow(d, false)
                    }
                }
                // The 0.01 margin treats tiny leftovers from decimal litres as empty. For example,
                // 0.004 L counts as no litres left, which also disables saving.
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
                // Saving needs a shop, input that parses to more than zero, and litres left on the
                // truck. Inputs such as "abc", "0" or "-5" keep the button disabled.
                val canSave = !gate.busy &&
                    shopId.isNotBlank() &&
                    liters != null &&
                    liters > 0 &&
                    remaining > 0.01
                // Shown only when valid litres are entered but no shop is chosen, so the driver
                // knows why saving is disabled.
                if (liters != null && liters > 0 && shopId.isBlank()) {
                    Text(
                        "Choose a shop from the dropdown to save.",
                        Modifier.padding(top = 4.dp),
                        color = muted,
                        fontSize = 12.sp,
                    )
                }
                // Passes the raw text, not the parsed number; canSave has already checked that it
                // parses.
                AppButton("Save delivery", canSave, { saveDelivery(gate, tripId, shopId, deliverLitres) })
                // Ending a trip is allowed whenever not busy, even with litres still on the truck.
                AppButton("End trip", !gate.busy, { endTrip(gate, tripId) })
            }
            if (gate.output.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(gate.output, color = ink, fontSize = 13.sp)
            }
        }
    }
}
