package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class RefreshRowsAction(
    private val job: Job,
    private val gate: Gate,
    private val listJsonState: MutableState<String>,
    private val noteState: MutableState<String>,
) : () -> Unit {
    /**
     * Same as RefreshSummaryAction: fetches job.path into listJsonState, with messages going to
     * noteState.
     */
    override fun invoke() {
        loadList(gate, listJsonState, noteState, job.path)
    }
}
