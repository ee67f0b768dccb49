package ke.co.puresafe.android

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

private object RecordDeliveryPairFormatter : Lambda<CharSequence>(1), Function1<Pair<String, String>, CharSequence> {
    /**
     * For example, ("Litres", "500") becomes "Litres: 500".
     */
    override fun invoke(it: Pair<String, String>): CharSequence =
        "${it.first}: ${it.second}"
}
