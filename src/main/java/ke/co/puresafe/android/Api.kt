/*
 * Sends form-encoded, JSON or bodiless requests to the admin API under HOST and returns the
 * response body as text. The request helpers build a body and funnel into callRaw, which opens the
 * connection, writes the body and reads either the normal or the error stream. call passes that
 * text through pretty, while postRaw returns it as received. rowsFrom and fleetTruckRows turn a
 * response into a short list of JSON objects, and give an empty list instead of throwing.
 */
package ke.co.puresafe.android

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object Api {
    /** The admin site; the system property puresafe.host points the app at another one (tests, the start example). */
    val HOST: String get() = System.getProperty("puresafe.host", "https://www.admin.vendor.example/")
    /**
     * Read again on every access, so a changed property applies to the next call; the path is
     * appended as is, so path "shops" becomes HOST followed by api/shops.
     */
    val BASE: String get() = "${HOST}api/"

    fun get(path: String): String = call(path, "GET", null, null)
    /**
     * Each key and value is URL-encoded in UTF-8, so a value "x y" is sent as x+y.
     */
    fun post(path: String, fields: Map<String, String>): String {
        val body = fields.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        return call(path, "POST", "application/x-www-form-urlencoded", body)
    }

    /**
     * Builds the same body as post but skips pretty, returning the response text unformatted.
     */
    fun postRaw(path: String, fields: Map<String, String>): String {
        val body = fields.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        return callRaw(path, "POST", "application/x-www-form-urlencoded", body)
    }

    fun postJson(path: String, json: String): String = call(path, "POST", "application/json", json)

    internal fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    internal fun call(path: String, method: String, contentType: String?, body: String?): String =
        pretty(callRaw(path, method, contentType, body))

    internal fun callRaw(path: String, method: String, contentType: String?, body: String?): String {
        val url = BASE + path
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 20000; readTimeout = 30000
            instanceFollowRedirects = true
            // Content-Type is set only when both a type and a body are given; GET passes neither.
            if (contentType != null && body != null) { doOutput = true; setRequestProperty("Content-Type", contentType) }
        }
        if (body != null) c.outputStream.use { it.write(body.toByteArray()) }
        // Error responses carry their body on the error stream
        val stream = if (c.responseCode >= 400) c.errorStream else c.inputStream
        // A missing stream or a blank body becomes a message carrying the status, e.g. "Empty
        // response (204)".
        return (stream?.bufferedReader()?.use { it.readText() } ?: "").ifBlank { "Empty response (${c.responseCode})" }
    }
}

/**
 * Re-indents JSON by 2 spaces; text not starting with { or [, or failing to parse, is returned
 * untrimmed and unchanged.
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
                    // data is used only when it holds an array; the other keys are tried in order,
                    // and a non-array there throws into the catch, giving an empty list.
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
 * Keeps rows whose reg_number is non-blank and has no @, so a row without that key (optString
 * gives "") is dropped.
 */
fun fleetTruckRows(text: String): List<JSONObject> =
    rowsFrom(text).filter { row -> row.optString("reg_number").trim().isNotBlank() && !row.optString("reg_number").contains("@") }
