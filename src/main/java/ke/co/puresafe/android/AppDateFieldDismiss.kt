/*
 * Callback that closes the date field's picker by clearing its open flag.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class AppDateFieldDismiss(private val openState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { openState.value = false }
}
