/*
 * Sets both "sdate" and "edate" in the shared values map from one range callback, start first.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class SetDateRangeAction(
    private val values: MutableState<Map<String, String>>,
) : (String, String) -> Unit {
    override fun invoke(s: String, e: String) {
        setField(values, "sdate", s)
        setField(values, "edate", e)
    }
}
