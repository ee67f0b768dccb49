/*
 * Callback that opens the date field's picker by setting the shared open flag.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class AppDateFieldOpenOnClick(private val openState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { openState.value = true }
}
