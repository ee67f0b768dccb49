/*
 * Action that likewise sets the gate's pay-open flag to false when invoked.
 */
package ke.co.puresafe.android

class StkClosePayAction(
    private val gate: Gate
) : () -> Unit {
    override fun invoke() = gate.setPayOpen(false)
}
