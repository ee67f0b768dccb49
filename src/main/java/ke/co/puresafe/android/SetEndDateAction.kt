/*
 * Single-value callback that writes the given text into the "edate" field of the shared map.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class SetEndDateAction(
    private val values: MutableState<Map<String, String>>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setField(values, "edate", it)
    }
}
