/*
 * Bundles five read-only job values; fields defaults to an empty list.
 */
package ke.co.puresafe.android

/**
 * Equality and hashing compare all five properties.
 */
data class Job(
    val title: String,
    val group: String,
    val path: String,
    val method: String,
    val fields: List<String> = emptyList()
)
