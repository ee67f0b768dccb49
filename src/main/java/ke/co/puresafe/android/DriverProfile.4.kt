package ke.co.puresafe.android

import android.os.Handler
import android.os.Looper

fun openDriverPeriodReport(
    gate: Gate,
    job: Job,
    sdate: String,
    edate: String,
    officeDriverId: String = ""
) {
    ensureReportDatesInitialized(gate)
    val start = sdate.ifBlank { gate.reportSdate }.ifBlank { todayApiDate() }
    // A blank end falls back to start, giving a single-day report.
    val end = edate.ifBlank { gate.reportEdate }.ifBlank { start }
    if (start.isBlank() || end.isBlank()) {
        gate.output = "Set From and To first."
        return
    }
    val officeDriver = !isFieldDriver(gate.role)
    // Field drivers always report on their own id
    val filterDriverId = if (officeDriver) officeDriverId else gate.loginUserId
    if (job.title in driverReportJobTitles && filterDriverId.isBlank()) {
        gate.output = "Select a driver first."
        return
    }
    val params = mutableMapOf(
        "sdate" to start,
        "edate" to end,
        "period" to reportPeriodForDates(start, end)
    )
    if (filterDriverId.isNotBlank()) {
        // driver_id is sent only to jobs that declare it, except Driver trips for field drivers.
        if (job.fields.contains("driver_id") || (!officeDriver && job.title == "Driver trips")) {
            params["driver_id"] = filterDriverId
        }
    }
    val url = pdfUrl(job.path, params)
    // Opening the document and clearing output run on the main thread, whatever thread calls this.
    Handler(Looper.getMainLooper()).post {
        gate.openDoc(url)
        gate.output = ""
    }
}
