/*
 * Checks, under Robolectric with the real Application context, the rules behind staff jobs: which
 * job groups each role may open, how raw role names resolve, which report period a date range
 * gives, which dashboard metrics a JSON reply yields, per-user trip load drafts, which delivery
 * rows can be invoiced and where openStaffJob sends each job. Most tests map a list of inputs
 * through one top-level function and compare the whole result list, so one assertion covers many
 * cases in order. The draft test and the routing test touch shared state, TripLoadStore and Gate,
 * which is why the @After step clears the store and idles the main looper.
 */
package ke.co.puresafe.android

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules under the staff jobs: who may use which job, roles, report periods, dashboard fields, drafts, invoices, routes. */
@RunWith(RobolectricTestRunner::class)
class FieldRulesTest {
    /**
     * Context handed to TripLoadStore and Gate.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    // Gate writes Compose state: the main looper runs so that Compose applies it before the next test.
    @After
    fun clearDrafts() {
        // Removes the drafts of every user, so saves from one test are never loaded by the next.
        TripLoadStore.clear(app)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun staffJobAllowedGivesEachRoleItsGroupsAndAdminAll() {
        // Reduces the catalogue to the distinct groups a role may open, in catalogue order, joined
        // by commas; for "hr" that gives "Users,Reports".
        fun groups(role: String) = jobs.filter { staffJobAllowed(role, it) }.map { it.group }.distinct().joinToString(",")
        val all = "Users,Accounts,Payments,Logistics,Records,Reports"
        assertEquals(all, groups("admin"))
        // Leading space, capitals and the value "2" still count as admin, the same folding
        // staffResolveRole shows below.
        assertEquals(all, groups(" Administrator"))
        assertEquals(all, groups("2"))
        assertEquals("Accounts,Payments,Logistics,Records,Reports", groups("accountant"))
        assertEquals("Logistics,Records,Reports", groups("Logistics"))
        assertEquals("Users,Reports", groups("hr"))
        assertEquals("Records,Reports", groups("driver"))
        assertEquals("Records,Reports", groups("turn boy"))
        // Client and the empty role get no jobs at all, so the joined string is empty.
        assertEquals("", groups("client"))
        assertEquals("", groups(""))
        // A group outside the known ones is still allowed for admin but refused for accountant.
        assertTrue(staffJobAllowed("admin", Job("New", "No such group", "x.php", "get")))
        assertFalse(staffJobAllowed("accountant", Job("New", "No such group", "x.php", "get")))
    }

    @Test
    fun rolesResolveToTheAppsNamesAndOnlyDriversWorkInTheField() {
        val raw = listOf("2", " Administrator ", "Turn Boy", "turnboy", "turn_boy", "Customer", "HR", "accountant", "")
        // Spacing and case are ignored, all three spellings of turn boy fold into driver, Customer
        // becomes client and an empty role stays empty.
        assertEquals(listOf("admin", "admin", "driver", "driver", "driver", "client", "hr", "accountant", ""), raw.map(::staffResolveRole))
        // Turn boys count as field drivers through the same folding, while admin, logistics,
        // client and empty do not.
        assertEquals(listOf(true, true, false, false, false, false), listOf("Driver", "turn_boy", "admin", "logistics", "client", "").map(::isFieldDriver))
    }

    @Test
    fun reportPeriodForDatesCountsBothEnds() {
        // Both ends count: 03-05 to 03-05 is one day and gives day, 03-01 to 03-07 is seven days
        // and gives week, and 03-01 to 03-08 is eight days and gives month; a reversed range or an
        // empty start falls back to day.
        val ranges = listOf(
            "2026-03-05" to "2026-03-05", "2026-03-05" to "2026-03-06", "2026-03-01" to "2026-03-07",
            "2026-03-01" to "2026-03-08", "2026-02-26" to "2026-03-04", "2026-02-26" to "2026-03-05",
            "2026-03-01" to "2026-03-31", "2026-03-07" to "2026-03-01", "" to "2026-03-01",
        )
        assertEquals(
            listOf("day", "week", "week", "month", "week", "month", "month", "day", "day"),
            ranges.map { reportPeriodForDates(it.first, it.second) },
        )
    }

    @Test
    fun dashboardSummaryKeepsPlainMetricsInTheirOrder() {
        // The reply mixes plain numbers and numeric strings with a nested object, a list, a brace
        // string and unmatched_paybill, which must all be left out.
        val reply = """{"status":"success","data":{"zeta":"9","shops":3,"requests":1,"litres":"1200","shop_categories":{"types":[]},
            "unmatched_paybill":4,"list":[1],"note":" {x}","clients":2,"cash":"5,000"}}"""
        assertEquals(
            listOf("litres" to "1200", "cash" to "5,000", "requests" to "1", "clients" to "2", "shops" to "3", "zeta" to "9"),
            staffDashboardSummaryFields(reply),
        )
        // The logistics landing keeps only litres, clients and shops from the same reply.
        assertEquals(listOf("litres" to "1200", "clients" to "2", "shops" to "3"), staffLogisticsLandingSummary(reply))
        // An error status, a data value that is not an object and a body that is not JSON each
        // give an empty list rather than an exception.
        assertEquals(emptyList<Pair<String, String>>(), staffDashboardSummaryFields("""{"status":"error","message":"No."}"""))
        assertEquals(emptyList<Pair<String, String>>(), staffDashboardSummaryFields("""{"data":[1,2]}"""))
        assertEquals(emptyList<Pair<String, String>>(), staffDashboardSummaryFields("Server error"))
        // A plain numeric string passes, shop_categories and unmatched_paybill are refused by name
        // even with numeric values, and a bracketed value is refused.
        assertEquals(listOf(true, false, false, false), listOf("price" to "2.5", "shop_categories" to "3", "unmatched_paybill" to "0", "x" to "[]").map(::isSummaryField))
    }

    @Test
    fun logisticsPeriodKeyFallsBackToWeek() {
        val raw = listOf("Day", "daily", "TODAY", "month", "Monthly", "week", "", "year")
        // Case is ignored, daily and today give day, monthly gives month, and anything else,
        // including empty and year, falls back to week.
        assertEquals(listOf("day", "day", "day", "month", "month", "week", "week", "week"), raw.map(::staffLogisticsPeriodKey))
    }

    @Test
    fun tripLoadDraftsAreKeptPerUserAndIncompleteOnesDropped() {
        val mine = TripLoadDraft("7", "3", "4000", saved = true)
        val theirs = TripLoadDraft("8", "4", "500")
        TripLoadStore.save(app, "1", mine)
        TripLoadStore.save(app, "2", theirs)
        // Saving under an empty user id is not kept: loading it returns a blank TripLoadDraft.
        TripLoadStore.save(app, "", mine)
        assertEquals(listOf(mine, theirs, TripLoadDraft()), listOf("1", "2", "").map { TripLoadStore.load(app, it) })
        // With its second field empty the draft is incomplete, so user 1 then loads a blank draft
        // while user 2's draft is untouched.
        TripLoadStore.save(app, "1", TripLoadDraft("7", "", "4000", saved = true))
        assertEquals(listOf(TripLoadDraft(), theirs), listOf("1", "2").map { TripLoadStore.load(app, it) })
        TripLoadStore.clear(app)
        assertEquals(TripLoadDraft(), TripLoadStore.load(app, "2"))
    }

    @Test
    fun onlyBilledDeliveriesOfAClientCanBeInvoiced() {
        // A row passes with a positive billed_qty and a client that is neither empty nor "0", read
        // from client_id or from client when client_id is empty; "12" as text counts, while 0, -3,
        // "0", null and a missing client fail.
        val rows = listOf(
            """{"billed_qty":500,"client_id":5}""", """{"billed_qty":"12","client":"7"}""", """{"billed_qty":500,"client_id":"","client":"7"}""",
            """{"billed_qty":0,"client_id":5}""", """{"billed_qty":500,"client_id":"0"}""", """{"billed_qty":500,"client":null}""",
            """{"billed_qty":500}""", """{"billed_qty":-3,"client_id":5}""",
        )
        assertEquals(listOf(true, true, true, false, false, false, false, false), rows.map { deliveryCanInvoice(JSONObject(it)) })
    }

    @Test
    fun openStaffJobRoutesScreensOfTheirOwnAndTheRestToTheJobPage() {
        // Output and seed are dirtied before each open so the assertion proves openStaffJob clears
        // both and records the job.
        val gate = Gate(app).apply { role = "accountant" }
        val routes = jobs.filter { it.method == "route" || it.method == "accountreports" }.associate { job ->
            gate.output = "old"; gate.jobSeed = "{\"id\":1}"
            openStaffJob(gate, job)
            assertEquals(listOf(job, "", ""), listOf(gate.job, gate.output, gate.jobSeed))
            job.title to gate.route
        }
        assertEquals(
            mapOf("Account reports" to "accountreports", "Finance requests" to "financereq", "Assign payment" to "assignpay",
                "Set bulk price" to "bulkprice", "Unmatched Paybill" to "mpesa", "M-Pesa statement" to "mpesa",
                "Record delivery" to "delivery", "Edit requests" to "editreq"),
            routes,
        )
        // Under the logistics role the same title opens editreq, so the route depends on the
        // gate's role.
        gate.role = "logistics"
        openJobTitle(gate, "Finance requests")
        assertEquals("editreq", gate.route)
        // Every job whose method is neither route nor accountreports ends on the generic
        // mobilestaff page.
        val others = jobs.filter { it.method !in setOf("route", "accountreports") }.map { openStaffJob(gate, it); gate.route }.toSet()
        assertEquals(setOf("mobilestaff"), others)
    }
}
