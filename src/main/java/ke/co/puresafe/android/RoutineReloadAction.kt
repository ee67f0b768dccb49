/*
 * Clears the stored routine JSON before asking the gate to load it again.
 */
package ke.co.puresafe.android

class RoutineReloadAction(
    private val gate: Gate
) : () -> Unit {
    override fun invoke() {
        gate.setRoutineJson("")
        gate.loadRoutine()
    }
}
