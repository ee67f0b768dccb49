/*
 * Passes each incoming value to setField with the "date" key and the shared form values state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class DateFieldSetter(
    private val valuesState: MutableState<Map<String, String>>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        setField(valuesState, "date", value)
    }
}
