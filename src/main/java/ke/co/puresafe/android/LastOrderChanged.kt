/*
 * A text-change callback that overwrites the lastOrder state with each new string.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class LastOrderChanged(
    private val lastOrder: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { lastOrder.value = it }
}
