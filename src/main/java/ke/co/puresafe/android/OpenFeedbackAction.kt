/*
 * Switches the gate to the feedback route and clears its previous output.
 */
package ke.co.puresafe.android

class OpenFeedbackAction(
    private val gate: Gate,
) : () -> Unit {
    override fun invoke() {
        gate.route = "feedback"
        gate.output = ""
    }
}
