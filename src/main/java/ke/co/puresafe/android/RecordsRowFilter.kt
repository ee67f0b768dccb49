/*
 * Keeps only pairs whose value is neither blank nor the literal text "null".
 */
package ke.co.puresafe.android

object RecordsRowFilter : (Pair<String, String>) -> Boolean {
    override fun invoke(it: Pair<String, String>) = it.second.isNotBlank() && it.second != "null"
}
