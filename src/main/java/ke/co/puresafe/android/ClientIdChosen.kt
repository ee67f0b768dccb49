/*
 * Invoking it copies the constructor's fixed id into the shared clientId state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class ClientIdChosen(
    private val id: String,
    private val clientId: MutableState<String>,
) : () -> Unit {
    override fun invoke() { clientId.value = id }
}
