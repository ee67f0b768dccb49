/*
 * Fetches page 1 of finance requests, size 40, on the IO dispatcher into state; any failure stores
 * an empty string.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadEditRequests(state: MutableState<String>) =
    withContext(Dispatchers.IO) {
        val out = runCatching { Api.get("get_finance_requests.php?page=1&size=40") }.getOrElse { "" }
        state.value = out
    }
