package ke.co.puresafe.android

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Turns a label/value pair into one list line through listPiece.
 */
private object RecordCardDetailFormatter : Lambda<CharSequence>(1), Function1<Pair<String, String>, CharSequence> {
    override fun invoke(it: Pair<String, String>): CharSequence =
        listPiece(it.first, it.second)
}
