/*
 * Submits a new-driver form: each call reads the current values of the name, phone and email
 * states and posts them to create_user.php with the role fixed to driver. The reply goes through
 * friendlyApiMessage inside gate.run.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class CreateDriverAction(
    private val gate: Gate,
    private val firstName: MutableState<String>,
    private val middleName: MutableState<String>,
    private val lastName: MutableState<String>,
    private val phone: MutableState<String>,
    private val email: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        gate.run {
            // Only the email is trimmed before sending; names and phone go as typed.
            friendlyApiMessage(
                Api.post(
                    "create_user.php",
                    mapOf(
                        "first_name" to firstName.value,
                        "middle_name" to middleName.value,
                        "last_name" to lastName.value,
                        "role" to "driver",
                        "phone" to phone.value,
                        "email" to email.value.trim(),
                    )
                )
            )
        }
    }
}
