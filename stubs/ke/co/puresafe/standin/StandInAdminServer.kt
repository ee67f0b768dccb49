// Stand-in for the company's admin server, used by the tests and the start example: the HTTP server,
// request parsing, reply helpers, report PDFs and the test-only billing calls.
package ke.co.puresafe.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StandInAdminServer {
    companion object {
        const val ADMIN_EMAIL = "admin@puresafe.co.ke"
        const val ADMIN_PASSWORD = "PureSafe2026"
        private val PDFS = setOf(
            "bulk-clients-list", "bulk-locations-list", "tanks-list", "trucks-list", "bulk-shops-list",
            "bulk-shops-list-with-contacts", "bulk-client-shops-list", "tanks-capacity-distribution", "order-invoice",
            "truck-cost-report", "trip-history", "delivery-history", "trip-duration", "delivery-times",
            "litres-delivered", "driver-trips",
        )
        private val BASE64_KEYS = setOf("sdate", "edate", "client", "truck", "id", "trip_id", "date", "report")
    }

    /** Everything the server knows; tests may read it (under synchronized(store) while the server runs). */
    val store = Store()
    private val routes = Routes().apply { accounts(store); deliveries(store); payments(store) }.map
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Starts on a free port of 127.0.0.1, points the app at it (system property puresafe.host) and returns its base url. */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        pool = Executors.newFixedThreadPool(4).also { s.executor = it }
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        val url = "http://127.0.0.1:${s.address.port}/"
        System.setProperty("puresafe.host", url)
        return url
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    /** Test-only: a Paybill receipt arrives from M-Pesa (unmatched until auto-matched or assigned). */
    fun addPaybillReceipt(transId: String, amount: Double, billRef: String, msisdn: String = "254700000000", date: String = today()): Payment =
        synchronized(store) {
            Payment(store.nextId("payment"), transId, amount, billRef, msisdn, date).also { store.payments += it }
        }

    /** Test-only: the customer completed the STK prompt; records the payment for the checkout's client. */
    fun markStkPaid(checkoutId: String): Unit = synchronized(store) {
        val c = store.checkouts.find { it.id == checkoutId } ?: throw IllegalArgumentException("No checkout $checkoutId")
        if (c.paid) return
        c.paid = true
        store.payments += Payment(store.nextId("payment"), "STK" + random(7), c.amount, "", c.phone, today(), clientId = c.clientId, source = "stk")
    }

    /** Test-only: checkout ids still waiting for payment. */
    fun pendingCheckouts(): List<String> = synchronized(store) { store.checkouts.filter { !it.paid }.map { it.id } }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val params = LinkedHashMap<String, String>()
            form(ex.requestURI.rawQuery, params)
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            if (ex.requestHeaders.getFirst("Content-Type").orEmpty().contains("json") && body.isNotBlank()) {
                val o = JSONObject(body)
                for (k in o.keys()) params[k] = o.opt(k).toString()
            } else form(body, params)
            when {
                path.startsWith("/api/") -> {
                    // mobile_ops.php runs the operation named by its action, e.g. action=reset_password.
                    val name = path.removePrefix("/api/").let { if (it == "mobile_ops.php") params["action"] + ".php" else it }
                    val route = routes[name]
                        ?: return json(ex, 404, err("Unknown path $path."))
                    val reply = synchronized(store) {
                        try { route(Params(params)) } catch (e: Fail) { err(e.message ?: "Error.") }
                    }
                    json(ex, 200, reply)
                }
                path.startsWith("/reports/pdf/") && path.removePrefix("/reports/pdf/").removeSuffix(".php") in PDFS -> {
                    val decoded = params.mapValues { (k, v) ->
                        if (k in BASE64_KEYS) Base64.getDecoder().decode(v).toString(Charsets.UTF_8) else v
                    }
                    val bytes = pdf(path.removePrefix("/reports/pdf/").removeSuffix(".php"), decoded)
                    ex.responseHeaders.add("Content-Type", "application/pdf")
                    ex.sendResponseHeaders(200, bytes.size.toLong())
                    ex.responseBody.use { it.write(bytes) }
                }
                else -> json(ex, 404, err("Unknown path $path."))
            }
        } catch (e: Exception) {
            json(ex, 500, err(e.toString()))
        }
    }

    private fun json(ex: HttpExchange, code: Int, reply: JSONObject) {
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun form(text: String?, into: MutableMap<String, String>) {
        for (pair in text.orEmpty().split('&')) {
            if (pair.isEmpty()) continue
            val i = pair.indexOf('=')
            val dec = { s: String -> URLDecoder.decode(s, Charsets.UTF_8) }
            if (i < 0) into[dec(pair)] = "" else into[dec(pair.substring(0, i))] = dec(pair.substring(i + 1))
        }
    }

    /** One page: the report title, then one line per decoded parameter. */
    private fun pdf(name: String, params: Map<String, String>): ByteArray = PDDocument().use { doc ->
        val page = PDPage(PDRectangle.A4).also { doc.addPage(it) }
        val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
        PDPageContentStream(doc, page).use { cs ->
            cs.beginText()
            cs.setFont(font, 16f)
            cs.newLineAtOffset(50f, 780f)
            cs.showText(name.replace('-', ' ').cap())
            cs.setFont(font, 11f)
            for ((k, v) in params) {
                cs.newLineAtOffset(0f, -18f)
                cs.showText("$k: $v".filter { it.code in 32..126 })
            }
            cs.endText()
        }
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }
}

/** Request parameters (query, form or flat JSON body), read trimmed. */
class Params(val map: Map<String, String>) {
    operator fun get(key: String) = map[key]?.trim().orEmpty()
    fun int(key: String) = get(key).toIntOrNull() ?: 0
    fun num(key: String) = get(key).toDoubleOrNull()
    /** The sent value, or [old] when it is blank. */
    fun or(key: String, old: String) = get(key).ifEmpty { old }
}

internal class Routes {
    val map = HashMap<String, (Params) -> JSONObject>()
    fun on(name: String, handler: (Params) -> JSONObject) { map[name] = handler }
}

internal class Fail(message: String) : Exception(message)
internal fun fail(message: String): Nothing = throw Fail(message)

/** A JSON object; null becomes JSON null, lists become arrays and whole numbers print without ".0". */
internal fun obj(vararg kv: Pair<String, Any?>): JSONObject = JSONObject().apply {
    for ((k, v) in kv) put(k, when (v) { null -> JSONObject.NULL; is Double -> num(v); is List<*> -> arr(v); else -> v })
}
internal fun arr(list: List<*>) = JSONArray().apply { for (v in list) put(v ?: JSONObject.NULL) }
internal fun num(d: Double): Any = if (d % 1.0 == 0.0 && kotlin.math.abs(d) < 1e15) d.toLong() else Math.round(d * 100) / 100.0
internal fun ok(vararg kv: Pair<String, Any?>) = obj("status" to "success", *kv)
internal fun msg(text: String, vararg kv: Pair<String, Any?>) = obj("status" to "success", "message" to text, *kv)
internal fun err(text: String) = obj("status" to "error", "message" to text)

/** The page asked for with page/size (all rows when no size is sent). */
internal fun page(rows: List<JSONObject>, p: Params): List<JSONObject> {
    val size = p.int("size")
    return if (size <= 0) rows else rows.drop((maxOf(p.int("page"), 1) - 1) * size).take(size)
}
/** A list reply; an empty one says so in its message. */
internal fun rows(rows: List<JSONObject>, p: Params) = page(rows, p).let { if (it.isEmpty()) msg("No records found.", "data" to it) else ok("data" to it) }
