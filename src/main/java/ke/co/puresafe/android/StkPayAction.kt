/*
 * Starts an M-Pesa payment. It clears the confirmed and failed flags, sends the trimmed amount to
 * the gate, then calls payWithMpesa with the trimmed phone number. Two callbacks go with the call:
 * one updates the busy state and one updates the result states.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class StkPayAction(
    private val gate: Gate,
    private val payConfirmedState: MutableState<Boolean>,
    private val payFailedState: MutableState<Boolean>,
    private val amountState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val stkBusyState: MutableState<Boolean>,
    private val payMessageState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Both flags are cleared before the request, so a result from an earlier attempt is not
        // left set while this one runs.
        setStkPayConfirmed(payConfirmedState, false)
        setStkPayFailed(payFailedState, false)
        gate.setPayAmount(stkAmount(amountState).trim())
        gate.payWithMpesa(
            stkPhone(phoneState).trim(),
            StkBusyUpdater(stkBusyState),
            StkPayResultUpdater(payMessageState, payConfirmedState, payFailedState)
        )
    }
}
