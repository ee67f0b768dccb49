/*
 * Turns the selected report code, plus a client for per-client reports, into a PDF address and
 * opens it. Validation messages go to the gate output.
 */
package ke.co.puresafe.android

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState

internal class ReportGenerate(
    private val gate: Gate,
    private val report: MutableState<String>,
    private val clientId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Only the codes "1" to "8" map to a script. Any other value, including no selection,
        // gives an empty path.
        val file =
            when (report.value) {
                "1" -> "reports/pdf/bulk-clients-list.php"
                "2" -> "reports/pdf/bulk-locations-list.php"
                "3" -> "reports/pdf/tanks-list.php"
                "4" -> "reports/pdf/trucks-list.php"
                "5" -> "reports/pdf/bulk-shops-list.php"
                "6" -> "reports/pdf/bulk-shops-list-with-contacts.php"
                "7" -> "reports/pdf/bulk-client-shops-list.php"
                "8" -> "reports/pdf/tanks-capacity-distribution.php"
                else -> ""
            }
        if (file.isEmpty()) {
            gate.setOutput("Select a report.")
            return
        }
        // Only report "7" is per client, so it is the only report rejected when the client id is
        // blank.
        if (report.value == "7" && clientId.value.isBlank()) {
            gate.setOutput("Select a client.")
            return
        }
        val url = pdfUrl(file, accountReportPdfFields(gate, report.value, clientId.value))
        // The document is opened on the main thread.
        Handler(Looper.getMainLooper()).post { gate.openDoc(url) }
        // This message is set at once, before the posted open actually runs.
        gate.setOutput("Opened in the app.")
    }
}
