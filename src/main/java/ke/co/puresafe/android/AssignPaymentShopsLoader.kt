/*
 * Fetches get_shops.php and stores the parsed rows in the shop state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class AssignPaymentShopsLoader(private val shops: MutableState<List<JSONObject>>) : () -> Unit {
    override fun invoke() {
        setAssignPaymentShops(
            shops,
            rowsFrom(
                runCatching {
                    Api.get("get_shops.php")
                }.getOrDefault(""),
            ),
        )
    }
}
