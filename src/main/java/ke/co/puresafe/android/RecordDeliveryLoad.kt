/*
 * Fetches trucks and then shops, publishes the parsed rows to form state, and sets a note when no
 * trucks came back.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun loadRecordDeliveryData(
    trucksDelegate: MutableState<List<JSONObject>>,
    shopsDelegate: MutableState<List<JSONObject>>,
    loadNoteDelegate: MutableState<String>,
) {
    val trucksResult = runCatching { Api.get("get_trucks.php") }
    // A failed request becomes an empty string, so the other fetch still runs and the parsers
    // receive empty input.
    val trucksJson = if (trucksResult.isSuccess) trucksResult.getOrThrow() else ""
    val shopsResult = runCatching { Api.get("get_shops.php") }
    val shopsJson = if (shopsResult.isSuccess) shopsResult.getOrThrow() else ""
    trucksDelegate.value = fleetTruckRows(trucksJson)
    shopsDelegate.value = rowsFrom(shopsJson)
    loadNoteDelegate.value =
        if (trucksDelegate.value.isEmpty()) "Could not load trucks." else ""
}
