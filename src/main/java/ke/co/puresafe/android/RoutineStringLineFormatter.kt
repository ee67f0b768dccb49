/*
 * Formats a string key and string value as one "key: value" line.
 */
package ke.co.puresafe.android

object RoutineStringLineFormatter : (Pair<String, String>) -> CharSequence {
    override fun invoke(it: Pair<String, String>) = "${it.first}: ${it.second}"
}
