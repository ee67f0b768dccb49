/*
 * Submits the auth form. Sign-up posts the fields to signup_client.php and turns the reply into a
 * message, while sign-in hands the email and password to gate.signIn. A successful sign-up
 * switches the Gate to the customer login form.
 */
package ke.co.puresafe.android

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class AuthSubmitAction(
    private val signingUp: Boolean,
    private val gate: Gate,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (signingUp) {
            gate.run {
                // The block's last expression, a message string, is what it returns to gate.run.
                val body = Api.post(
                    "signup_client.php",
                    mapOf(
                        "username" to name.value,
                        "contact" to phone.value,
                        "email" to email.value,
                        "password" to password.value,
                    ),
                )
                // A reply that is not JSON gives the generic failure message. A status other than
                // "success" gives the reply's message, or the generic one if that message is blank
                // or missing.
                runCatching {
                    JSONObject(body)
                }.fold(
                    onSuccess = {
                        if (it.optString("status") == "success") {
                            // Posting to the main looper keeps these Gate writes on the main
                            // thread, whatever thread runs this block.
                            Handler(Looper.getMainLooper()).post {
                                gate.authSide = "customer"
                                gate.authMode = "login"
                                gate.route = "login"
                            }
                            "Account created. Sign in."
                        } else {
                            it.optString("message").ifBlank { "Could not create the account." }
                        }
                    },
                    onFailure = { "Could not create the account." },
                )
            }
        } else {
            gate.signIn(email.value, password.value)
        }
    }
}
