/*
 * Switches the login screen between the staff and customer sides, keeps login mode and clears the
 * output.
 */
package ke.co.puresafe.android

internal class AuthStaffToggleAction(
    private val staff: Boolean,
    private val gate: Gate,
) : () -> Unit {
    override fun invoke() {
        // A true staff flag leads to the customer login route, and false leads to the staff route.
        if (staff) {
            gate.route = "login"
            gate.authSide = "customer"
            gate.authMode = "login"
        } else {
            gate.authSide = "staff"
            gate.authMode = "login"
            gate.route = "staff"
        }
        gate.output = ""
    }
}
