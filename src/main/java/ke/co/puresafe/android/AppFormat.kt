package ke.co.puresafe.android

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** KES money text, such as "KES 1,250" or "KES 99.50"; a missing amount (NaN) gives "". */
fun kes(amount: Double): String =
    if (amount.isNaN()) "" else "KES " + String.format(Locale.US, if (amount % 1.0 == 0.0) "%,.0f" else "%,.2f", amount)

fun kesLong(amount: Long): String = "KES " + String.format(Locale.US, "%,d", amount)

/** KES text from a number sent as text ("1,250" included); text that is no number is shown as it is. */
fun kesDisplay(value: String): String = value.replace(",", "").trim().toDoubleOrNull()?.let { kes(it) } ?: value

fun todayApiDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

/** The date picker gives midnight UTC of the picked day. */
fun apiDateFromPickerMillis(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

/** The report "period" for a range: one day is "day", up to seven days "week", longer "month". */
fun reportPeriodForDates(start: String, end: String): String {
    val f = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    val days = runCatching { (f.parse(end)!!.time - f.parse(start)!!.time) / 86_400_000L + 1 }.getOrDefault(1L)
    return when {
        days <= 1 -> "day"
        days <= 7 -> "week"
        else -> "month"
    }
}

/** A missing start date makes both ends today; a missing end date copies the start. */
fun ensureReportDatesInitialized(gate: Gate) {
    if (gate.reportSdate.isBlank()) {
        gate.reportSdate = todayApiDate()
        gate.reportEdate = gate.reportSdate
    } else if (gate.reportEdate.isBlank()) {
        gate.reportEdate = gate.reportSdate
    }
}

/** Seeds a job form's sdate/edate with the report dates kept on the gate (today when none). */
fun fillReportJobDates(gate: Gate, values: MutableMap<String, String>, fields: List<String>) {
    val start = gate.reportSdate.ifBlank { todayApiDate() }
    if ("sdate" in fields) values["sdate"] = start
    if ("edate" in fields) values["edate"] = gate.reportEdate.ifBlank { start }
}

/** The app's role names: client, driver, admin, accountant, logistics or hr; the server's numeric 2 is admin. */
fun staffResolveRole(raw: String): String = when (val role = raw.trim().lowercase(Locale.ROOT)) {
    "2", "administrator" -> "admin"
    "turn boy", "turnboy", "turn_boy" -> "driver"
    "customer" -> "client"
    else -> role
}

/** Drivers (and turn boys) work in the field; every other staff role is office staff. */
fun isFieldDriver(role: String): Boolean = staffResolveRole(role) == "driver"

/** Dashboard metrics are plain values; the shop-category matrix and the unmatched count are shown apart. */
fun isSummaryField(field: Pair<String, String>): Boolean {
    val value = field.second.trim()
    return field.first !in setOf("shop_categories", "unmatched_paybill") && !value.startsWith("{") && !value.startsWith("[")
}

fun listPiece(label: String, value: String): CharSequence = "$label: $value"

fun pureSafeFieldLabel(field: String): String = FieldLabelMapper(field)

/** The client's account snapshot, or null while accountJson holds error text. */
fun accountObject(text: String): JSONObject? = runCatching { JSONObject(text.trim()) }.getOrNull()

/** A billed delivery for one client can be invoiced. */
fun deliveryCanInvoice(row: JSONObject): Boolean {
    val client = row.opt("client_id")?.toString()?.ifBlank { null } ?: row.opt("client")?.toString().orEmpty()
    return row.optDouble("billed_qty", 0.0) > 0 && client.isNotBlank() && client != "0" && client != "null"
}

fun String.friendlyApiMessage(): String = friendlyApiMessage(this)

/** Admin-site URL of a report: host-relative path, query values encoded by PdfUrlQueryEntryEncoder. */
fun pdfUrl(path: String, params: Map<String, String>): String =
    Api.HOST + path + if (params.isEmpty()) "" else "?" + params.entries.joinToString("&", transform = PdfUrlQueryEntryEncoder)

/** Query of an account report: its code, and the client for report 7 (Client shops list). */
fun accountReportPdfFields(gate: Gate, report: String, clientId: String): Map<String, String> =
    if (report == "7") mapOf("report" to report, "client" to clientId) else mapOf("report" to report)
