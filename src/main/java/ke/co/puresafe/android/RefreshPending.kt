/*
 * Delegates to reloadPending with the same gate and pending state each time it is invoked.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class RefreshPending(
    private val gate: Gate,
    private val pending: MutableState<List<JSONObject>>,
) : () -> Unit {
    override fun invoke() { reloadPending(gate, pending) }
}
