/*
 * Unit-tests the plain helpers under the customer screens without driving any screen. It covers
 * row extraction from replies, message text, PDF report URLs, currency text, matching receipts to
 * invoices, and session restore from shared preferences. Each test feeds fixed inputs and compares
 * exact outputs, so a changed format in any helper fails here.
 */
package ke.co.puresafe.android

import android.content.Context
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the customer screens rest on. */
@RunWith(RobolectricTestRunner::class)
class CustomerRulesTest {
    /**
     * Uses opt, so a row without an id gives null in the list rather than throwing.
     */
    private fun ids(rows: List<JSONObject>) = rows.map { it.opt("id") }

    // Gate writes Compose state: the main looper runs so that Compose applies it before the next test.
    @After
    fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun rowsFromReadsArraysDataAndNamedListsUpToFortyRows() {
        // Surrounding spaces are accepted, and elements of a top-level array that are not objects
        // are skipped: only ids 1 and 3 survive.
        assertEquals(listOf(1, 3), ids(rowsFrom(" [{\"id\":1}, 2, \"x\", {\"id\":3}] ")))
        assertEquals(listOf(4), ids(rowsFrom("{\"status\":\"success\",\"data\":[{\"id\":4}]}")))
        // A data value that is an object rather than an array gives no rows, and the users list is
        // read instead.
        assertEquals(listOf(5), ids(rowsFrom("{\"data\":{\"id\":9},\"users\":[{\"id\":5}]}")))
        listOf("shops", "trucks", "tanks", "users").forEach { key ->
            assertEquals(key, listOf(6), ids(rowsFrom("{\"$key\":[{\"id\":6}]}")))
        }
        val many = JSONArray().apply { repeat(45) { put(JSONObject().put("id", it)) } }
        // Forty-five rows go in and forty come out: the cap keeps the first forty in order, ids 0
        // to 39.
        assertEquals((0 until 40).toList(), ids(rowsFrom(JSONObject().put("data", many).toString())))
        // Empty text, a plain status line, truncated JSON, a reply with no list, a list key
        // holding text, and a null data all give an empty list, not an exception.
        listOf("", "Empty response (500)", "{\"data\":[", "{\"message\":\"No rows\"}", "{\"shops\":\"none\"}", "{\"data\":null}").forEach {
            assertEquals(it, emptyList<JSONObject>(), rowsFrom(it))
        }
    }

    @Test
    fun friendlyApiMessagePrefersTheMessageThenSuccessThenCappedText() {
        assertEquals("Invalid signup code.", friendlyApiMessage("{\"status\":\"error\",\"message\":\"Invalid signup code.\"}"))
        assertEquals("Order placed (#1).", friendlyApiMessage(" {\"status\":\"success\",\"message\":\"Order placed (#1).\"}\n"))
        // A success reply whose message is blank falls back to the fixed success text.
        assertEquals("Saved successfully.", friendlyApiMessage("{\"status\":\"success\",\"message\":\" \"}"))
        // An error reply with no message is shown as its raw text, trimmed.
        assertEquals("{\"status\":\"error\"}", friendlyApiMessage(" {\"status\":\"error\"} "))
        assertEquals("Empty response (502)", friendlyApiMessage("Empty response (502)\n"))
        assertEquals("a".repeat(600), friendlyApiMessage("a".repeat(600)))
        // Text of 600 characters is kept whole, while 1000 characters are cut to the first 600
        // plus an ellipsis.
        assertEquals("b".repeat(600) + "…", friendlyApiMessage("b".repeat(1000)))
    }

    @Test
    fun pdfUrlBase64EncodesTheReportKeysAndUrlEncodesEveryValue() {
        // sdate, truck and id come out Base64 and then URL-encoded, with padding turned into %3D
        // and + into %2B. driver_id and note are only URL-encoded, space to + and & to %26. The
        // linked map keeps this order in the query.
        val params = linkedMapOf("sdate" to "2026-01-01", "driver_id" to "7", "truck" to "KBX 1", "id" to "??>", "note" to "a b&c")
        assertEquals(
            Api.HOST + "reports/pdf/trip-history.php?sdate=MjAyNi0wMS0wMQ%3D%3D&driver_id=7&truck=S0JYIDE%3D&id=Pz8%2B&note=a+b%26c",
            pdfUrl("reports/pdf/trip-history.php", params),
        )
        // With no parameters, no question mark is added.
        assertEquals(Api.HOST + "reports/pdf/tanks-list.php", pdfUrl("reports/pdf/tanks-list.php", emptyMap()))
        val long = "x".repeat(120)
        // A 120-character value is long enough for a line-wrapping Base64 encoder to break, and
        // the URL must hold no encoded newline.
        assertFalse(pdfUrl("p", mapOf("report" to long)).contains("%0A"))
    }

    @Test
    fun moneyTexts() {
        // Whole amounts drop decimals, fractions show two places, thousands get commas, negatives
        // keep the sign and NaN gives empty text; for example -1234567.891 becomes -1,234,567.89.
        assertEquals("KES 1,250", kes(1250.0))
        assertEquals("KES 99.50", kes(99.5))
        assertEquals("KES 0", kes(0.0))
        assertEquals("KES -1,234,567.89", kes(-1234567.891))
        assertEquals("", kes(Double.NaN))
        // kesDisplay trims and parses text, including text that already has commas; text that is
        // not a number comes back unchanged, and empty stays empty.
        assertEquals("KES 1,250", kesDisplay(" 1,250 "))
        assertEquals("KES 2,500.50", kesDisplay("2500.5"))
        assertEquals("n/a", kesDisplay("n/a"))
        assertEquals("", kesDisplay(""))
        assertEquals("KES 1,234,567", kesLong(1234567L))
    }

    @Test
    fun coveredInvoicesTakeReceiptsOldestFirstAndPartPaidBillsHaveNone() {
        fun row(vararg kv: Pair<String, Any>) = JSONObject(mapOf(*kv))
        // Input order is mixed, yet the result is sorted by date, and bill 3 comes before bill 4
        // on their shared date although it is listed after it.
        val account = JSONObject()
            .put("bills", JSONArray(listOf(
                row("id" to 4, "date" to "2026-01-09", "amount" to 10), row("id" to 3, "date" to "2026-01-09", "amount" to 100),
                row("id" to 1, "date" to "2026-01-01", "amount" to 100), row("id" to 2, "date" to "2026-01-05", "amount" to 150),
            )))
            .put("payments", JSONArray(listOf(
                row("id" to 3, "date" to "2026-01-20", "receipt" to "R3", "amount" to 50), row("id" to 1, "date" to "2026-01-02", "receipt" to "R1", "amount" to 120),
                row("id" to 2, "date" to "2026-01-10", "receipt" to "R2", "amount" to 130),
            )))
        // Receipts are spent oldest first. R1 (120) pays bill 1 (100) and leaves 20. That 20 plus
        // R2 (130) pays bill 2 (150) exactly, so R2, the receipt that completes it, is named. R3
        // (50) only half pays bill 3 (100), so neither bill 3 nor bill 4 names a receipt.
        assertEquals(
            listOf(InvoiceLink("1", "2026-01-01", "R1"), InvoiceLink("2", "2026-01-05", "R2"), InvoiceLink("3", "2026-01-09", ""), InvoiceLink("4", "2026-01-09", "")),
            coveredInvoices(account),
        )
        // A null account gives an empty list.
        assertEquals(emptyList<InvoiceLink>(), coveredInvoices(null))
    }

    @Test
    fun sessionRestoreNeedsAnEmailAndFillsMissingReportDates() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("puresafe_session", Context.MODE_PRIVATE)
        // signed_in is true but the email is blank, so restore is refused and the gate stays on
        // login with no role.
        prefs.edit().putBoolean("signed_in", true).putString("email", "  ").putString("role", "admin").commit()
        val gate = Gate(app)
        assertFalse(SessionStore.restore(gate, app))
        assertEquals(listOf("login", ""), listOf(gate.route, gate.role))

        // A role stored as Administrator restores as admin on the staff side, and a missing
        // report_sdate makes both report dates today.
        prefs.edit().putString("email", "acc@puresafe.test").putString("role", "Administrator").remove("report_sdate").commit()
        assertTrue(SessionStore.restore(gate, app))
        assertEquals(listOf("app", "admin", "staff"), listOf(gate.route, gate.role, gate.authSide))
        assertEquals(listOf(todayApiDate(), todayApiDate()), listOf(gate.reportSdate, gate.reportEdate))

        // Only the start date is stored; the end date, never written, comes out equal to it.
        prefs.edit().putString("report_sdate", "2026-01-05").commit()
        assertTrue(SessionStore.restore(gate, app))
        assertEquals(listOf("2026-01-05", "2026-01-05"), listOf(gate.reportSdate, gate.reportEdate))
        // Clears the preferences so later tests start signed out.
        SessionStore.clear(app)
    }
}
