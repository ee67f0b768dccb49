/*
 * Sends a job's form to the server and returns a readable reply message. Only the form values
 * whose keys are in job.fields are sent. The job's method picks an ops post with the path as
 * action, a JSON body, or a plain form post. A successful code verification links the returned
 * client id and reloads account data on the main thread.
 */
package ke.co.puresafe.android

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SubmitAction(
    private val job: Job,
    private val gate: Gate,
    private val valuesState: MutableState<Map<String, String>>,
) : () -> String {
    override fun invoke(): String {
        val params = mutableMapOf<String, String>()
        params.putAll(valuesState.value.filterKeys { job.fields.contains(it) })
        // The expense is tagged with the logged-in user only when a login id exists.
        if (job.title == "Record truck expense" && gate.loginUserId.isNotBlank()) {
            params["created_by"] = gate.loginUserId
        }
        val result = when (job.method) {
            "ops" -> Api.post("mobile_ops.php", params + mapOf("action" to job.path))
            "json" -> Api.postJson(job.path, JSONObject(params).toString())
            else -> Api.post(job.path, params)
        }
        if (job.path == "verify_code.php") {
            val parsed = runCatching { JSONObject(result) }.getOrNull()
            if (parsed != null && parsed.optString("status") == "success") {
                val clientId = parsed.optString("client_id")
                // A blank or "0" client id counts as no link, so the session stays as it is.
                if (clientId.isNotBlank() && clientId != "0") {
                    Handler(Looper.getMainLooper()).post {
                        gate.setUserId(clientId)
                        // The linked client id is kept for the next start of the app.
                        gate.persistSession()
                        gate.loadAccount()
                        gate.loadClientRecords()
                    }
                }
            }
        }
        Handler(Looper.getMainLooper()).post {
            gate.setOutput(friendlyApiMessage(result))
        }
        return friendlyApiMessage(result)
    }
}
