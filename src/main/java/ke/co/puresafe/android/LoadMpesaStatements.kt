/*
 * Stores page 1, size 50, of statements in listJson; a failure stores an empty string.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

fun loadMpesaStatements(listJson: MutableState<String>) {
    listJson.value = runCatching { Api.get("get_mpesa_statements.php?page=1&size=50") }.getOrDefault("")
}
