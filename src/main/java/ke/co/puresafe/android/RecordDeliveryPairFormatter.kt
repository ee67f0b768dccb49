/*
 * Formats a pair as "label: value", so ("Truck", "T1") gives "Truck: T1".
 */
package ke.co.puresafe.android


internal object RecordDeliveryPairFormatter : (Pair<String, String>) -> CharSequence {
    override fun invoke(it: Pair<String, String>): CharSequence =
        "${it.first}: ${it.second}"
}
