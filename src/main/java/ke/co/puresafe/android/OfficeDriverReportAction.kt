package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class OfficeDriverReportAction(
    private val job: Job,
    private val gate: Gate,
    private val rangeStartDelegate: MutableState<String>,
    private val rangeEndDelegate: MutableState<String>,
    private val officeDriverIdDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The period report is opened directly only when the job needs nothing beyond dates and driver.
        if (job.fields.none { it !in setOf("sdate", "edate", "driver_id") }) {
            // Range and driver values are read at click time, not at construction, so the latest
            // edits are sent unvalidated.
            openDriverPeriodReport(
                gate,
                job,
                rangeStartDelegate.value,
                rangeEndDelegate.value,
                officeDriverIdDelegate.value,
            )
        } else {
            // Even one extra field lands here; an empty field list takes the report branch.
            openStaffJob(gate, job)
        }
    }
}
