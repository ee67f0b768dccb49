/*
 * Builds a query from the job's own non-blank field values, joined by "&" in map iteration order,
 * and loads the resulting list through loadList.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class LoadJobList(
    private val job: Job,
    private val values: MutableState<Map<String, String>>,
    private val gate: Gate,
    private val listJson: MutableState<String>,
    private val note: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Only the job's own fields with a non-blank value become query parameters
        val qpairs = values.value.entries.filter { it.key in job.fields && !values.value[it.key].isNullOrBlank() }
        val qs = qpairs.joinToString("&", transform = EntryToPairText)
        // Example: pairs sdate=1 and truck=7 give path?sdate=1&truck=7, while no pairs give the
        // bare path with no "?".
        loadList(gate, listJson, note, if (qs.isBlank()) job.path else "${job.path}?$qs")
    }
}
