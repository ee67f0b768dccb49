/*
 * Posts the gate's client coordinates and user id with a limit of 10; any exception yields an
 * empty string.
 */
package ke.co.puresafe.android

fun fetchNearbyShops(gate: Gate): String = runCatching {
    Api.post("get_shops_near.php", mapOf("latitude" to gate.clientLat, "longitude" to gate.clientLng, "client_id" to gate.userId, "limit" to "10"))
}.getOrDefault("")
