/*
 * A text-change callback that overwrites the shopCode state with each new string.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class ShopCodeChanged(
    private val shopCode: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { shopCode.value = it }
}
