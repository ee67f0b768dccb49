/*
 * Writes a value under the portal key, which JobRunAction reads for verify jobs.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class JobPortalUpdater(
    private val values: MutableState<Map<String, String>>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        values.value = values.value + ("portal" to value)
    }
}
