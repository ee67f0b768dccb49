/*
 * Fetches page one of the payment queue, thirty entries, into shared state as raw JSON.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class LoadPaymentQueue(private val queueJson: MutableState<String>) {
    suspend fun load() {
        // Any failure stores an empty string and replaces the previous value.
        queueJson.value = try {
            Api.get("get_payment_queue.php?page=1&size=30")
        } catch (e: Throwable) {
            ""
        }
    }
}
