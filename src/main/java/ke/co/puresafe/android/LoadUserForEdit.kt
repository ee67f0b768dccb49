/*
 * Prefills the user edit form from a list row by copying the id and the row's fields into shared
 * states. It fills defaults for role and status, moves step to update_form and clears the gate's
 * output.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class LoadUserForEdit(
    private val id: String,
    private val row: JSONObject,
    private val gate: Gate,
    private val userId: MutableState<String>,
    private val firstName: MutableState<String>,
    private val middleName: MutableState<String>,
    private val lastName: MutableState<String>,
    private val phone: MutableState<String>,
    private val email: MutableState<String>,
    private val oRole: MutableState<String>,
    private val oStatus: MutableState<String>,
    private val step: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        userId.value = id
        firstName.value = row.optString("first_name")
        middleName.value = row.optString("middle_name")
        lastName.value = row.optString("last_name")
        // The row key is phone_number, while the form state is phone.
        phone.value = row.optString("phone_number")
        email.value = row.optString("email")
        // A missing or blank role becomes driver.
        oRole.value = row.optString("role").ifBlank { "driver" }
        // Status is read with opt and stringified, so numeric values work; null or blank falls
        // back to "1".
        oStatus.value = row.opt("status")?.toString()?.takeIf { it.isNotBlank() } ?: "1"
        step.value = "update_form"
        gate.setOutput("")
    }
}
