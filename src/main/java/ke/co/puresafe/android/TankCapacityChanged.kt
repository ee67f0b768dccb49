/*
 * A text-change callback that stores each raw string, unparsed, in the tankCapacity state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class TankCapacityChanged(
    private val tankCapacity: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { tankCapacity.value = it }
}
