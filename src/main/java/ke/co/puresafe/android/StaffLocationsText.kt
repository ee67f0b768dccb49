package ke.co.puresafe.android

// Fetches the staff locations text; any failure yields an empty string.
suspend fun staffLocationsText(): String = try {
    Api.get("get_staff_locations.php")
} catch (e: Throwable) {
    ""
}
