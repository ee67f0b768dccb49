/*
 * Stores each edit of the litres field, as typed, in assignLitres.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class OnAssignLitresChanged(
    private val assignLitres: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { assignLitres.value = it }
}
