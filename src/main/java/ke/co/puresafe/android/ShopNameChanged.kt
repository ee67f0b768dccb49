/*
 * A text-change callback that overwrites the shopName state with each new string.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class ShopNameChanged(
    private val shopName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { shopName.value = it }
}
