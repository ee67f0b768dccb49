@file:JvmName("ApiKt")

package ke.co.puresafe.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * A JSON object or array is re-indented by two spaces. Other text, or JSON that fails to parse, is
 * returned untrimmed.
 */
fun pretty(text: String): String {
    val t = text.trim()
    return try {
        when {
            t.startsWith("{") -> JSONObject(t).toString(2)
            t.startsWith("[") -> JSONArray(t).toString(2)
            else -> text
        }
    } catch (_: Exception) { text }
}

fun rowsFrom(text: String): List<JSONObject> {
    val t = text.trim()
    return try {
        val arr = when {
            t.startsWith("[") -> JSONArray(t)
            t.startsWith("{") -> {
                val o = JSONObject(t)
                when {
                    // "data" counts only when it is an array. Otherwise the first listed key
                    // present wins, and a non-array value there yields an empty list.
                    o.has("data") && o.get("data") is JSONArray -> o.getJSONArray("data")
                    o.has("shops") -> o.getJSONArray("shops")
                    o.has("trucks") -> o.getJSONArray("trucks")
                    o.has("tanks") -> o.getJSONArray("tanks")
                    o.has("users") -> o.getJSONArray("users")
                    else -> return emptyList()
                }
            }
            else -> return emptyList()
        }
        // Only the first 40 entries are taken, non-object entries are skipped
        List(minOf(arr.length(), 40)) { i -> arr.opt(i) as? JSONObject }.filterNotNull()
    } catch (_: Exception) { emptyList() }
}

/**
 * Keeps only rows whose reg_number is non-blank and has no "@".
 */
fun fleetTruckRows(text: String): List<JSONObject> =
    rowsFrom(text).filter { row -> row.optString("reg_number").trim().isNotBlank() && !row.optString("reg_number").contains("@") }
