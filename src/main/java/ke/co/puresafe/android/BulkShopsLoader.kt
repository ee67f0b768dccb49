/*
 * Loads the shop list into state; a failing request is caught and parsed as empty text instead of
 * throwing.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun loadBulkShops(shops: MutableState<List<JSONObject>>) {
    setBulkShops(shops, rowsFrom(runCatching { Api.get("get_shops.php") }.getOrDefault("")))
}
