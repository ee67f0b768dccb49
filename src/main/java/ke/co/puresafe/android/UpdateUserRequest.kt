/*
 * Builds the update_user.php form from the current state values and returns the server's response
 * text.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class UpdateUserRequest(
    private val userId: MutableState<String>,
    private val firstName: MutableState<String>,
    private val middleName: MutableState<String>,
    private val lastName: MutableState<String>,
    private val oRole: MutableState<String>,
    private val oStatus: MutableState<String>,
    private val phone: MutableState<String>,
    private val email: MutableState<String>,
) : () -> String {
    override fun invoke(): String = Api.post(
        "update_user.php", mapOf(
            "user_id" to userId.value,
            "first_name" to firstName.value,
            "middle_name" to middleName.value,
            "last_name" to lastName.value,
            "role" to "driver",
            "o_role" to oRole.value,
            "status" to oStatus.value,
            "o_status" to oStatus.value,
            "phone" to phone.value,
            "email" to email.value.trim()
        )
    )
}
