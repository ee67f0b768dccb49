/*
 * Invoking it delegates to fetchNextCode with the gate and the shopCode state to fill.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class ShopCodeFetch(
    private val gate: Gate,
    private val shopCode: MutableState<String>,
) : () -> Unit {
    override fun invoke() { fetchNextCode(gate, shopCode) }
}
