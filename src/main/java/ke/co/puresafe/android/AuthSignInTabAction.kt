/*
 * Shows the customer sign-in form on the login route and clears the output.
 */
package ke.co.puresafe.android

internal class AuthSignInTabAction(private val gate: Gate) : () -> Unit {
    override fun invoke() {
        gate.authSide = "customer"
        gate.authMode = "login"
        gate.route = "login"
        gate.output = ""
    }
}
