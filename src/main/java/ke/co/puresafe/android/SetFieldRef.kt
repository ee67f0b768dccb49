/*
 * Forwards any key and value pair to setField on the shared values map.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class SetFieldRef(
    private val values: MutableState<Map<String, String>>,
) : (String, String) -> Unit {
    override fun invoke(p0: String, p1: String) {
        setField(values, p0, p1)
    }
}
