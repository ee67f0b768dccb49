/*
 * Sends one request for a Job, using only the entered values whose keys are in job.fields, and
 * picks the transport from job.method. The pdf branch opens a document on the main thread and
 * returns a fixed message; the other branches return the server response text. A successful
 * verify_code.php reply with a usable client id updates the gate's session on the main thread.
 */
package ke.co.puresafe.android

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class JobRequest(
    private val job: Job,
    private val values: MutableState<Map<String, String>>,
    private val gate: Gate,
) : () -> String {
    override fun invoke(): String {
        // Every branch below sends only this filtered map, so keys not in job.fields are never
        // sent.
        val all = values.value.filterKeys { it in job.fields }
        return when (job.method) {
            "pdf" -> {
                val url = pdfUrl(job.path, all)
                Handler(Looper.getMainLooper()).post { gate.openDoc(url) }
                "Opened in the app."
            }
            "ops" -> Api.post("mobile_ops.php", all + ("action" to job.path))
            "getq" -> {
                // Keys and values are URL-encoded, so the value "a b" is sent as "a+b".
                val q = all.entries.joinToString("&") { part ->
                    "${java.net.URLEncoder.encode(part.key, "UTF-8")}=${java.net.URLEncoder.encode(part.value, "UTF-8")}"
                }
                // Paging is fixed to page 1 with 30 rows.
                Api.get("${job.path}?$q&page=1&size=30")
            }
            "json" -> Api.postJson(job.path, JSONObject(all).toString())
            else -> {
                val response = Api.post(job.path, all)
                // A verified code signs the client in on the main thread.
                if (job.path == "verify_code.php") {
                    // A reply that is not valid JSON gives null, so no sign-in happens and the raw
                    // response is still returned.
                    val result = runCatching { JSONObject(response) }.getOrNull()
                    if (result?.optString("status") == "success") {
                        val clientId = result.optString("client_id")
                        // A blank id or "0" is ignored.
                        if (clientId.isNotBlank() && clientId != "0") {
                            Handler(Looper.getMainLooper()).post {
                                gate.userId = clientId
                                gate.persistSession()
                                gate.loadAccount()
                                gate.loadClientRecords()
                            }
                        }
                    }
                }
                response
            }
        }
    }
}
