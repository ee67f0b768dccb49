/*
 * Submits the edited user form by wrapping the eight form states in an UpdateUserRequest and
 * handing it to gate.run.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class UpdateUserAction(
    private val gate: Gate,
    private val userId: MutableState<String>,
    private val firstName: MutableState<String>,
    private val middleName: MutableState<String>,
    private val lastName: MutableState<String>,
    private val oRole: MutableState<String>,
    private val oStatus: MutableState<String>,
    private val phone: MutableState<String>,
    private val email: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The request gets the state holders, not their values, so it reads whatever the fields
        // hold when it is invoked.
        gate.run(
            UpdateUserRequest(
                userId,
                firstName,
                middleName,
                lastName,
                oRole,
                oStatus,
                phone,
                email,
            )
        )
    }
}
