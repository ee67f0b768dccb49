/*
 * Stores one field by assigning a new map with the pair added, so an existing key's value is
 * replaced.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class JobFieldSetter(
    private val values: MutableState<Map<String, String>>,
) : (String, String) -> Unit {
    override fun invoke(key: String, value: String) {
        values.value = values.value + (key to value)
    }
}
