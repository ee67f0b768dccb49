/*
 * Action that sets the gate's pay-open flag to false when invoked.
 */
package ke.co.puresafe.android

class StkCloseAction(
    private val gate: Gate
) : () -> Unit {
    override fun invoke() = gate.setPayOpen(false)
}
