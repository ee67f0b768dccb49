/*
 * Payment-result callback that writes the message, the confirmed flag and the failed flag into
 * their states, in that order, each through its own setter.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class StkPayResultUpdater(
    private val payMessageState: MutableState<String>,
    private val payConfirmedState: MutableState<Boolean>,
    private val payFailedState: MutableState<Boolean>
) : (String, Boolean, Boolean) -> Unit {
    override fun invoke(msg: String, confirmed: Boolean, failed: Boolean) {
        setStkPayMessage(payMessageState, msg)
        setStkPayConfirmed(payConfirmedState, confirmed)
        setStkPayFailed(payFailedState, failed)
    }
}
