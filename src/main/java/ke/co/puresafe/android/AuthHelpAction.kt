/*
 * Sets the sign-in help message as the Gate output.
 */
package ke.co.puresafe.android

internal class AuthHelpAction(private val gate: Gate) : () -> Unit {
    override fun invoke() {
        gate.output = "Use the email and password for your PureSafe account."
    }
}
