/*
 * Invoking it stores this option's fixed report code into the shared report state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class ReportChosen(
    private val value: String,
    private val report: MutableState<String>,
) : () -> Unit {
    override fun invoke() { report.value = value }
}
