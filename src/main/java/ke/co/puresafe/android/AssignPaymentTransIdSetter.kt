/*
 * Passes transaction id edits to setAssignPaymentTransId with the held state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class AssignPaymentTransIdSetter(private val transId: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        setAssignPaymentTransId(transId, value)
    }
}
