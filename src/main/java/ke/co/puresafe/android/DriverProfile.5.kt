package ke.co.puresafe.android

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun OfficeDriverReportsPanel(gate: Gate) {
    LaunchedEffect(Unit) { ensureReportDatesInitialized(gate) }
    // Keyed on the gate value, so the local date is re-created whenever the gate's stored date
    // changes.
    var sdate by remember(gate.reportSdate) { mutableStateOf(gate.reportSdate) }
    var edate by remember(gate.reportEdate) { mutableStateOf(gate.reportEdate) }
    // Blank gate dates are skipped so they never wipe a date already chosen here.
    LaunchedEffect(gate.reportSdate, gate.reportEdate) {
        if (gate.reportSdate.isNotBlank()) sdate = gate.reportSdate
        if (gate.reportEdate.isNotBlank()) edate = gate.reportEdate
    }
    // Runs on every date change and once on first composition, so the gate always holds the dates
    // the panel shows and the session is saved with them.
    LaunchedEffect(sdate, edate) {
        gate.reportSdate = sdate
        gate.reportEdate = edate
        gate.persistSession()
    }
    val dateFilter = remember(sdate, edate) { mapOf("sdate" to sdate, "edate" to edate) }
    val jobs = officeDriverReportJobs(gate)
    val needsDriver = jobs.any { it.title in driverReportJobTitles }
    // The Account reports link needs both a matching job and a role allowed to run it.
    val hasAccountReports = jobs.any {
        (it.method == "accountreports" || it.title == "Account reports") && staffJobAllowed(gate.role, it)
    }
    var shiftDrivers by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var officeDriverId by remember { mutableStateOf("") }

    // Keyed only on needsDriver, so the driver list loads once each time it turns true, not on
    // date changes.
    LaunchedEffect(needsDriver) {
        if (!needsDriver) return@LaunchedEffect
        // The response is parsed on the IO dispatcher to keep it off the main thread.
        val parsed = withContext(Dispatchers.IO) { parseOfficeDriverResponse() }
        val users = parsed?.optJSONArray("users")
        // Non-object entries are dropped and only users whose resolved role is "driver" stay; a
        // missing "users" array gives an empty list.
        shiftDrivers = users?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .filter { staffResolveRole(it.optString("role").lowercase()) == "driver" }
        } ?: emptyList()
        // Preselect the first driver when none is chosen yet
        if (officeDriverId.isBlank() && shiftDrivers.isNotEmpty()) {
            // A numeric id becomes its string; a missing id leaves the selection blank.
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
            ReportDateRangePresets(
                onRange = { s, e ->
                    sdate = s
                    edate = e
                },
            )
            AppDateRangeRow(
                startDate = sdate,
                endDate = edate,
                onStart = { value ->
                    sdate = value
                },
                onEnd = { value ->
                    edate = value
                },
            )
            DateRangeSummary(dateFilter)
        }
        Spacer(Modifier.height(12.dp))

        if (needsDriver) {
            cardShell {
                OfficeDriverPick(
                    true,
                    drivers = shiftDrivers,
                    selectedDriverId = officeDriverId,
                    onSelect = { officeDriverId = it },
                )
            }
            Spacer(Modifier.height(12.dp))
        }

        val truckExpenseJob = recordTruckExpenseJob()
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
                // Opens the entry form instead of loading a PDF, with the PDF title cleared first.
                LinkRow(label = "Record truck expense") {
                    gate.jobTitle = truckExpenseJob.title
                    gate.jobEndpoint = truckExpenseJob.endpoint
                    gate.pdfTitle = ""
                    gate.screen = Screen.JOB_FORM
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        cardShell {
            // The empty message shows only when there are no jobs and no account reports entry.
            if (jobs.isEmpty() && !hasAccountReports) {
                Text("No reports available.", color = muted, fontSize = 13.sp)
            } else {
                jobs.forEach { job ->
                    LinkRow(label = job.title) {
                        gate.jobTitle = job.title
                        gate.jobEndpoint = job.endpoint
                        gate.lastJob = job.title
                        gate.loadPdf(
                            endpoint = job.endpoint,
                            method = job.method,
                            title = job.title,
                            driverId = officeDriverId.ifBlank { null },
                        )
                    }
                }
                if (hasAccountReports) {
                    LinkRow(label = "Account reports") {
                        gate.jobTitle = accountReportsJob().title
                        gate.jobEndpoint = accountReportsJob().endpoint
                        gate.pdfTitle = ""
                        gate.screen = Screen.ACCOUNT_REPORT_MENU
                    }
                }
                // Shown while no driver is picked, e.g. when the shift has no drivers.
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
