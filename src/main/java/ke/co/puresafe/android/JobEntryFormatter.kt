/*
 * Formats a map entry as key=value, so key a with value 1 gives a=1.
 */
package ke.co.puresafe.android

object JobEntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence = "${entry.key}=${entry.value}"
}
