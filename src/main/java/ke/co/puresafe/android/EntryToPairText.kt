/*
 * Formats a map entry as key=value text, used when joining query pairs.
 */
package ke.co.puresafe.android

internal object EntryToPairText : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence =
        entry.key + "=" + entry.value
}
