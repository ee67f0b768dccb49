/*
 * Formats a label and value pair by passing both to listPiece.
 */
package ke.co.puresafe.android


internal object RecordCardDetailFormatter : (Pair<String, String>) -> CharSequence {
    override fun invoke(it: Pair<String, String>): CharSequence =
        listPiece(it.first, it.second)
}
