/*
 * A text-change callback that overwrites the orderFreq state with each new string.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class OrderFrequencyChanged(
    private val orderFreq: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { orderFreq.value = it }
}
