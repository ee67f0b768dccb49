/*
 * Builds the query parameters for a job's PDF, turns them into a URL with pdfUrl and opens it
 * through the gate. Order invoices send the selected delivery id, plus the invoice client only
 * when one is chosen. Driver period reports send the form values whose keys are in job.fields,
 * with driver_id filled in when the job asks for it. Any other job sends only those filtered form
 * values.
 */
package ke.co.puresafe.android

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState

internal class MobileStaffJobScreenPdfAction(
    private val isOrderInvoice: Boolean,
    private val isDriverPeriodReport: Boolean,
    private val job: Job,
    private val gate: Gate,
    private val selectedDeliveryIdState: MutableState<String>,
    private val selectedInvoiceClientIdState: MutableState<String>,
    private val valuesState: MutableState<Map<String, String>>,
    private val officeDriverIdState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val params = if (isOrderInvoice) {
            mutableMapOf<String, String>().apply {
                this["id"] = selectedDeliveryIdState.value
                if (selectedInvoiceClientIdState.value.isNotBlank()) {
                    this["client"] = selectedInvoiceClientIdState.value
                }
            }
        } else if (isDriverPeriodReport) {
            val values = valuesState.value.filterKeys { job.fields.contains(it) }.toMutableMap()
            if (job.fields.contains("driver_id")) {
                // Field drivers report on themselves through the login id, and other roles use the
                // driver picked in officeDriverIdState. A blank id keeps whatever driver_id the
                // form already holds.
                val driverId = if (isFieldDriver(gate.role)) gate.loginUserId else officeDriverIdState.value
                if (driverId.isNotBlank()) {
                    values["driver_id"] = driverId
                }
            }
            values
        } else {
            valuesState.value.filterKeys { job.fields.contains(it) }.toMutableMap()
        }
        val url = pdfUrl(job.path, params)
        // openDoc is posted to the main looper so it runs on the UI thread whatever thread invoke
        // is called on.
        Handler(Looper.getMainLooper()).post {
            gate.openDoc(url)
        }
        gate.setOutput("Opening PDF…")
    }
}
