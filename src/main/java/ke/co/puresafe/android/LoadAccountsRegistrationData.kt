/*
 * Loads clients, locations and shop types through three sequential requests. Each failure is
 * caught on its own, so that call passes apiRows an empty string and the remaining requests still
 * run.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loadAccountsRegistrationData(
    clients: MutableState<List<JSONObject>>,
    locations: MutableState<List<JSONObject>>,
    types: MutableState<List<JSONObject>>,
) {
    clients.value = apiRows(runCatching { Api.get("get_clients.php") }.getOrDefault(""))
    locations.value = apiRows(runCatching { Api.get("get_locations.php") }.getOrDefault(""))
    types.value = apiRows(runCatching { Api.get("get_shop_types.php") }.getOrDefault(""))
}
