package ke.co.puresafe.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DriverReportsPanel(gate: Gate) {
    LaunchedEffect(Unit) { ensureReportDatesInitialized(gate) }
    // Keyed on gate.reportSdate, so a new gate value replaces this state object instead of keeping
    // a stale copy.
    val rangeStart = remember(gate.reportSdate) { mutableStateOf(gate.reportSdate) }
    val rangeEnd = remember(gate.reportEdate) { mutableStateOf(gate.reportEdate) }
    // Blank gate dates are skipped, so an empty value never clears a date already held in local
    // state.
    LaunchedEffect(gate.reportSdate, gate.reportEdate) {
        if (gate.reportSdate.isNotBlank()) setRangeStart(rangeStart, gate.reportSdate)
        if (gate.reportEdate.isNotBlank()) setRangeEnd(rangeEnd, gate.reportEdate)
    }
    // Keyed on the current values, so any edit to either date writes both back to gate and
    // persists the session, including the first composition.
    LaunchedEffect(readRangeStart(rangeStart), readRangeEnd(rangeEnd)) {
        gate.reportSdate = readRangeStart(rangeStart)
        gate.reportEdate = readRangeEnd(rangeEnd)
        gate.persistSession()
    }
    // The map is rebuilt only when either date changes.
    val rangeSummary = remember(readRangeStart(rangeStart), readRangeEnd(rangeEnd)) {
        mapOf("sdate" to readRangeStart(rangeStart), "edate" to readRangeEnd(rangeEnd))
    }
    val jobs = driverReportJobs(gate)
    Column(Modifier.fillMaxWidth()) {
        cardShell {
            Text("Reports", color = blue, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("Today, This week, This month, or Past 45 days. Trip duration and Delivery times use the times captured when the driver starts a trip, saves a drop, and ends the trip.", color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp, bottom = 8.dp))
            ReportDateRangePresets(remember(rangeStart, rangeEnd) { presetHandler(rangeStart, rangeEnd) })
            AppDateRangeRow(
                startLabel = readRangeStart(rangeStart),
                endLabel = readRangeEnd(rangeEnd),
                onStartChange = remember(rangeStart) { rangeStartChanged(rangeStart) },
                onEndChange = remember(rangeEnd) { rangeEndChanged(rangeEnd) },
            )
            DateRangeSummary(rangeSummary)
        }
        Spacer(Modifier.height(12.dp))
        cardShell {
            if (jobs.isEmpty()) Text("No reports available.", color = muted, fontSize = 13.sp)
            else jobs.forEach { job ->
                LinkRow(job.title, openJob(job, gate, rangeStart, rangeEnd))
            }
        }
    }
}

/**
 * Reading value during composition makes the caller recompose when the date changes.
 */
internal fun readRangeStart(state: MutableState<String>): String = state.value
