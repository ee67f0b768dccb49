/*
 * Input callback storing whatever truck text is typed under the "truck" field.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class SetTruckInputAction(
    private val values: MutableState<Map<String, String>>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setField(values, "truck", it)
    }
}
