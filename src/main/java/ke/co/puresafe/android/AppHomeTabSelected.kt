/*
 * Selecting a home tab stores it and clears the output and the client list.
 */
package ke.co.puresafe.android

internal class AppHomeTabSelected(private val gate: Gate) : (String) -> Unit {
    override fun invoke(value: String) {
        gate.tab = value
        gate.output = ""
        gate.clientList = ""
    }
}
