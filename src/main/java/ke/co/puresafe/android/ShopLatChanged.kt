/*
 * A text-change callback that stores each raw string, unvalidated, in the shopLat state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class ShopLatChanged(
    private val shopLat: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { shopLat.value = it }
}
