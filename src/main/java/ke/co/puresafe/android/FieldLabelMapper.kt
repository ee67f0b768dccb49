/*
 * Labels field keys: "trip_id" and "id" get fixed labels, others go through fieldLabel.
 */
package ke.co.puresafe.android

internal object FieldLabelMapper : (String) -> String {
    override fun invoke(key: String): String = when (key) {
        "trip_id" -> "Trip number"
        "id" -> "Delivery"
        else -> fieldLabel(key)
    }
}
