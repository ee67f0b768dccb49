/*
 * A text-change callback that stores each raw string, unvalidated, in the shopLng state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class ShopLngChanged(
    private val shopLng: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { shopLng.value = it }
}
