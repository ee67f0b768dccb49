/*
 * Single-value callback that writes the given text into the "sdate" field of the shared map.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class SetStartDateAction(
    private val values: MutableState<Map<String, String>>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setField(values, "sdate", it)
    }
}
