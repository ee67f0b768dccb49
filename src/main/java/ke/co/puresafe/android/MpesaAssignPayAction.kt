/*
 * Switches to the assignpay route and clears the previous output text.
 */
package ke.co.puresafe.android

class MpesaAssignPayAction(
    private val gate: Gate,
) : () -> Unit {
    override fun invoke() {
        gate.route = "assignpay"; gate.output = ""
    }
}
