/*
 * Hands each chosen category to setField under the "category" key of the shared form values state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class CategoryFieldSetter(
    private val valuesState: MutableState<Map<String, String>>,
) : (String) -> Unit {
    override fun invoke(category: String) {
        setField(valuesState, "category", category)
    }
}
