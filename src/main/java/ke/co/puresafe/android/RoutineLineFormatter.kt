/*
 * Formats a key with a value of any type as one "key: value" line.
 */
package ke.co.puresafe.android

object RoutineLineFormatter : (Pair<String, Any?>) -> CharSequence {
    override fun invoke(it: Pair<String, Any?>) = "${it.first}: ${it.second}"
}
