/*
 * Each invoke passes a new auto-match request for the stored transaction ID to gate.run.
 */
package ke.co.puresafe.android

internal class AutoMatchPaymentAction(
    private val gate: Gate,
    private val trans: String,
) : () -> Unit {
    override fun invoke() {
        gate.run(AutoMatchPaymentRequest(trans, gate))
    }
}
