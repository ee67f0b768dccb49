/*
 * Loads client rows into state; a failed request hands apiRows an empty string instead of
 * throwing.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loadAccountReportClients(clients: MutableState<List<JSONObject>>) {
    clients.value = apiRows(runCatching { Api.get("get_clients.php") }.getOrDefault(""))
}
