/*
 * Fetches accounts dashboard data into shared state; any thrown failure stores an empty string
 * instead.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal suspend fun loadAccountsDashboard(dashJson: MutableState<String>) {
    val body = runCatching { Api.get("get_accounts_dashboard_data.php") }.getOrElse { "" }
    dashJson.value = body
}
