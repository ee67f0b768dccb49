/*
 * Passes each incoming value to setField with the "portal" key and the shared form values state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class PortalFieldSetter(
    private val valuesState: MutableState<Map<String, String>>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        setField(valuesState, "portal", value)
    }
}
