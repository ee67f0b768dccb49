/*
 * Fetches the first page of up to 50 finance requests into listJson. If the request throws, it
 * stores an empty string instead.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

fun loadFinanceRequests(listJson: MutableState<String>) {
    listJson.value = runCatching {
        Api.get("get_finance_requests.php?page=1&size=50")
    }.getOrDefault("")
}
