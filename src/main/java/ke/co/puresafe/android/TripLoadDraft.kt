/*
 * Holds driver, truck and litres as text plus a saved flag, all defaulting to empty or false.
 */
package ke.co.puresafe.android

data class TripLoadDraft(
    val driverId: String = "",
    val truckId: String = "",
    val litres: String = "",
    val saved: Boolean = false,
)
