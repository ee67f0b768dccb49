/*
 * Shows the customer sign-up form on the login route and clears the output.
 */
package ke.co.puresafe.android

internal class AuthSignUpTabAction(private val gate: Gate) : () -> Unit {
    override fun invoke() {
        gate.authSide = "customer"
        gate.authMode = "signup"
        gate.route = "login"
        gate.output = ""
    }
}
