/*
 * Tests the staff side end to end: the tabs and home cards of each role, the office dashboards,
 * the Services catalogue and its role checks, and the sales and statement jobs. It also covers the
 * driver's trip board and reports, driver reports set up by office staff, truck expenses,
 * invoices, trip load assignment and delivery review. Data is seeded through Api posts, and the
 * screens are driven with AppTest's helpers plus a few local ones. Results are checked on screen
 * and in the server's store under its lock. PDF jobs are checked twice, through the text of the
 * downloaded file and through the decoded query of gate.pageUrl.
 */
package ke.co.puresafe.android

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import ke.co.puresafe.standin.StandInAdminServer
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.URLDecoder
import java.time.LocalDate
import java.util.Base64
import java.util.Collections

/** Jobs 10, 11 and 21-23: staff homes, Services, the driver's trip board, office reports, the logistics officer. */
class FieldJobsTest : AppTest() {
    /**
     * Matches nodes whose semantics role is Tab, so tab buttons can be told apart from other nodes
     * with the same text.
     */
    private val tab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
    /**
     * The app's default periods end today, so the expected dates in these tests are built from
     * this value.
     */
    private val today = LocalDate.now()

    /**
     * Loads still running when a test ends write Compose state after Robolectric has reset the main looper,
     * which leaves the snapshot's apply notifications stuck and every later test "not idle": let them finish.
     */
    private fun texts() = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Waits until these texts follow one another on the screen (a MoneyRow's title, detail and value). */
    private fun waitSeq(vararg seq: String) =
        compose.waitUntil(10_000) { Collections.indexOfSubList(texts(), seq.toList()) >= 0 }

    /**
     * Joins the text of every tab in screen order; a driver, for example, gives
     * Home,Services,Reports.
     */
    private fun tabs() = compose.onAllNodes(tab).fetchSemanticsNodes().joinToString(",") { it.config[SemanticsProperties.Text].joinToString() }

    private fun section(name: String) {
        // Tabs are excluded because the Reports section would otherwise also match the Reports
        // tab.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(name) and hasClickAction() and !tab).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(name) and hasClickAction() and !tab)[0].performClick()
    }

    /** Opens the enabled dropdown now showing [shown] (another row may show the same text) and picks [item]. */
    private fun pick(shown: String, item: String) {
        // Both clicks wait for an enabled clickable node, so the item is chosen only once the open
        // dropdown lists it.
        click(shown)
        click(item)
    }

    /**
     * Builds the expected form of a Base64-encoded query value, for comparison with pageQuery's
     * output.
     */
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    /**
     * Splits the query of the last opened page into a map and URL-decodes each value; Base64
     * values stay encoded, so they are compared with b64.
     */
    private fun pageQuery() = gate.pageUrl.substringAfter('?').split('&')
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /** The report DocScreen downloaded: a PDF whose text holds [lines]. */
    private fun docShows(vararg lines: String) {
        // Once the document screen shows its failure text, the downloaded file in the cache is
        // read.
        waitText("Could not show the document", substring = true)
        val file = File(compose.activity.cacheDir, "puresafe-doc.pdf")
        // The first four bytes must be the PDF header.
        assertEquals("%PDF", file.readBytes().take(4).toByteArray().decodeToString())
        val text = Loader.loadPDF(file).use { PDFTextStripper().getText(it) }
        // Each line must be a substring of the extracted text, and a failure prints the full text.
        lines.forEach { assertTrue(text, it in text) }
    }

    /** Client Ann Wanjiru with shop Mama Shop (Ruiru, Kiambu; KES 2 a litre) and truck KBX 100A: (client, shop, truck) ids. */
    private fun seed(): Triple<String, String, String> {
        // Seeds in dependency order: a client, a location, its county, a shop under both, the
        // shop's price, then a truck. The county feeds the sales-by-county figures.
        val client = post("register_client.php", "first_name" to "Ann", "last_name" to "Wanjiru", "contact" to "712000111").getString("id")
        val place = post("register_location.php", "location_name" to "Ruiru").getString("id")
        post("update_location.php", "location_id" to place, "county" to "Kiambu")
        val shop = post("register_shop.php", "client_id" to client, "location_id" to place, "shop_type_id" to "2", "shop_name" to "Mama Shop")
            .getJSONObject("shop").getString("id")
        // Sets the shop's price to 2 a litre, the price at which later deliveries are billed.
        post("update_unit_price.php", "shop" to shop, "unit_price" to "2")
        return Triple(client, shop, post("register_truck.php", "truck_name" to "KBX 100A").getString("id"))
    }

    /**
     * Blank billed_qty and unit_price leave billing to the server; with no meter open, the close
     * reading becomes the litres, so 500 bills KES 1,000 at the shop's price of 2.
     */
    private fun officeDelivery(client: String, shop: String, truck: String, meterClose: String) =
        post("record_delivery.php", "truck" to truck, "shop" to shop, "order" to "0", "client" to client, "date" to "$today",
            "meter_open" to "", "meter_close" to meterClose, "billed_qty" to "", "unit_price" to "")

    @Test
    fun eachRoleGetsItsOwnTabsAndHome() {
        // A customer login for the first row of the table below.
        post("signup_client.php", "username" to "Ann", "contact" to "712", "email" to "ann@puresafe.test", "password" to "secret1")
        // Home cards that only some roles see; each expected row gives the tabs, then the subset
        // of these cards that is shown, in this list's order.
        val cards = listOf("New order", "Delivery records", "Accounts dashboard", "Weekly overview", "Staff locations", "Trip load")
        val homes = listOf(
            ("ann@puresafe.test" to "secret1") to "Home,Payments | New order",
            staff("driver") to "Home,Services,Reports | Delivery records",
            (StandInAdminServer.ADMIN_EMAIL to StandInAdminServer.ADMIN_PASSWORD) to
                "Home,Payments,Services,Reports | Accounts dashboard,Weekly overview,Staff locations,Trip load",
            staff("accountant") to "Home,Payments,Services,Reports | Accounts dashboard,Trip load",
            staff("logistics") to "Home,Services,Reports | Weekly overview,Staff locations,Trip load",
            staff("hr") to "Home,Services,Reports | Trip load",
        )
        for ((login, expected) in homes) {
            signIn(login.first, login.second)
            // Waits for the first expected card, so the home has loaded before all texts are read.
            waitText(expected.substringAfter("| ").substringBefore(","))
            val shown = texts()
            // The email is the failure message, naming the login whose home differed.
            assertEquals(login.first, expected, tabs() + " | " + cards.filter { it in shown }.joinToString(","))
            // Without this sign-out the route would still be app, and the next signIn would return
            // at once.
            compose.runOnUiThread { gate.signOut() }
            compose.waitForIdle()
        }
    }

    @Test
    fun homeDashboardsShowTheFiguresPeriodsUnmatchedPaybillAndStaffLocations() {
        seed()
        post("register_client.php", "first_name" to "Ben", "last_name" to "Ouma", "contact" to "700")
        // A receipt whose account matches no shop; the unmatched Paybill card counts it.
        server.addPaybillReceipt("QKX1", 750.0, "NOSUCH")
        post("register_branch.php", "name" to "Thika", "latitude" to "-1.03", "longitude" to "37.07")
        // The driver reports a position exactly at the branch's coordinates, hence 0 km in the
        // staff locations list.
        post("report_location.php", "user_id" to uid(staff("driver", "Dan").first), "latitude" to "-1.03", "longitude" to "37.07")
        signInAdmin()
        // Two clients, seed's and the second one, and one driver.
        waitSeq("Clients", "2")
        waitSeq("Drivers", "1")
        // The default period is the week ending today, from six days back to today.
        waitSeq("Scheduled litres", "${today.minusDays(6)} to $today", "0 L")
        click("Day")
        waitText("Daily overview")
        // Day narrows the period to today only; Month then starts it on the first of this month.
        waitSeq("Scheduled litres", "$today to $today", "0 L")
        click("Month")
        waitSeq("Scheduled litres", "${today.withDayOfMonth(1)} to $today", "0 L")
        waitText("Dan Otieno")
        waitText("Thika · 0 km")
        waitText("1 receipt(s) on Paybill 4145877 are not linked to a shop.")
        // The queue button switches to the mpesa route, which lists the unmatched receipt.
        click("Open queue · auto-match or assign")
        waitText("M-Pesa QKX1")
        assertEquals("mpesa", gate.route)
    }

    @Test
    fun servicesListsJobsBySectionRunsGetAndPostAndRefusesOtherRoles() {
        post("register_client.php", "first_name" to "Ann", "last_name" to "Wanjiru", "contact" to "712000111")
        signInAdmin()
        click("Services")
        // Admin sees all six sections, because staffJobAllowed passes admin for every group.
        listOf("Users", "Accounts", "Payments", "Logistics", "Records", "Reports").forEach { waitText(it) }
        section("Records")
        waitText("Order invoice")
        click("Orders")
        // No orders exist, so the get job shows its empty text.
        waitText("No records found.")
        back()
        // A section shows only its own jobs: after Records, the Accounts job Register client is
        // not listed.
        assertTrue(compose.onAllNodes(hasText("Register client")).fetchSemanticsNodes().isEmpty())
        section("Accounts")
        click("Clients")
        waitText("First name: Ann")
        back()
        click("Register client")
        type("First name", "Ben")
        type("Last name", "Ouma")
        type("Contact", "700111222")
        click("Save")
        // The new client gets id 2, after the one registered at the start of the test.
        waitText("Client registered (id 2).")
        assertEquals("700111222", synchronized(server.store) { server.store.client(2)!!.contact })
        compose.runOnUiThread { gate.signOut() }
        val (email, password) = staff("logistics")
        signIn(email, password)
        click("Services")
        waitText("Truck cost summary")
        // Logistics is not among the Accounts roles, so that section is hidden.
        assertTrue(compose.onAllNodes(hasText("Accounts")).fetchSemanticsNodes().isEmpty())
        // Calling openJobTitle directly gets past the hidden list, yet the role check still
        // refuses with a message and loads nothing.
        compose.runOnUiThread { openJobTitle(gate, "Clients") }
        waitText("Your role (logistics) cannot use Clients.")
        assertTrue(compose.onAllNodes(hasText("First name: Ann")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun salesByPlaceAndVerifyStatementsJobs() {
        val (client, shop, truck) = seed()
        officeDelivery(client, shop, truck, "500")
        // A receipt for 1000 under the shop's code, matching the 500 L delivered at 2.
        server.addPaybillReceipt("QKX1", 1000.0, "PS0001")
        signInAdmin()
        click("Services")
        section("Payments")
        click("Sales by place")
        // Sales are grouped by location and again by the county that seed set.
        waitSeq("Sales by location", "Ruiru", "500 L", "KES 1,000")
        waitSeq("Sales by county", "Kiambu", "500 L", "KES 1,000")
        back()
        click("Verify statements")
        // Two portal lines, one separated by a space and one by a comma; QKX1 with 1000 matches
        // the receipt, and QZZ9 has no receipt.
        type("Portal lines", "QKX1 1000\nQZZ9, 5")
        click("Verify")
        waitText("2 line(s): 1 matched, 1 not found (QZZ9), 0 amount mismatch.")
    }

    @Test
    fun driverRunsATripThenSeesHistoryRecordsAndOwnReport() {
        val (_, _, truck) = seed()
        val (email, password) = staff("driver", "Dan")
        val me = uid(email)
        // The 3000 L load assigned here shows on the driver's home before any trip starts.
        post("logistics_assign_driver_load.php", "driver_id" to me, "truck_id" to truck, "load_litres" to "3000")
        signIn(email, password)
        waitText("Logistics assigned · 3000 L on this truck")
        click("Start trip")
        // Starting the trip carries the load onto it, with nothing delivered yet.
        waitText("Litres on truck 3000 L · Remaining 3000 L")
        pick("Choose shop", "Mama Shop")
        type("Litres delivered", "1200")
        click("Save delivery")
        // Saving 1200 lowers Remaining to 1800 at once, before any review.
        waitText("Litres on truck 3000 L · Remaining 1800 L")
        // Approves record 1 as reviewer 1; the second delivery below stays pending.
        post("logistics_review_delivery.php", "record_id" to "1", "action" to "approve", "reviewer_id" to "1")
        type("Litres delivered", "300")
        click("Save delivery")
        waitText("Litres on truck 3000 L · Remaining 1500 L")
        // Delivered today counts only the approved delivery, 1 of 1200 L, although 1500 L has left
        // the truck.
        waitText("Delivered today · 1 · 1200 L")
        click("End trip")
        // Ending the trip clears the load; the history below then lists the shop and the trip.
        waitText("No load assigned.")
        waitSeq("Delivery history", "Mama Shop")
        waitText("Trip 1")
        synchronized(server.store) {
            // Destructures the first two deliveries in the order they were saved.
            val (d, pending) = server.store.deliveries
            assertEquals(listOf(1200.0, "approved", me.toInt()), listOf(d.litres, d.status, d.driverId))
            assertEquals(listOf(300.0, "pending"), listOf(pending.litres, pending.status))
            assertTrue(server.store.trips.single().endedAt.isNotEmpty())
        }
        click("Deliveries")
        waitText("Shop name: Mama Shop")
        back()
        click("Reports")
        click("Trip history")
        docShows("Trip history", "driver_id: $me")
        // A driver's report opens with the driver's own id and no driver picker.
        assertEquals(me, pageQuery()["driver_id"])
        back()
        click("Driver trips")
        docShows("Driver trips", "driver_id: $me")
        // Driver trips needs only dates, yet for a driver it also opens with the driver's own id.
        assertEquals(me, pageQuery()["driver_id"])
    }

    @Test
    fun officePicksADriverAndPeriodForADriverReport() {
        seed()
        staff("driver", "Ben")
        val dan = uid(staff("driver", "Dan").first)
        val (email, password) = staff("accountant", "Amy")
        signIn(email, password)
        click("Reports")
        // Past 45 days starts 44 days back, so today is the 45th day.
        click("Past 45 days")
        // The driver dropdown shows the first driver, and the second driver is picked in its
        // place.
        pick("Ben Otieno · Driver", "Dan Otieno · Driver")
        click("Trip history")
        docShows("Trip history", "driver_id: $dan", "sdate: ${today.minusDays(44)}")
        val q = pageQuery()
        // driver_id is sent plain, while both dates are Base64-encoded, so they are compared
        // through b64.
        assertEquals(listOf(dan, b64("${today.minusDays(44)}"), b64("$today")), listOf(q["driver_id"], q["sdate"], q["edate"]))
    }

    @Test
    fun truckExpenseShowsInTheCostSummaryAndReport() {
        val (_, _, truck) = seed()
        val (email, password) = staff("accountant", "Amy")
        signIn(email, password)
        click("Reports")
        // The expense job is reached from the accountant's Reports tab.
        click("Record truck expense")
        pick("Select truck", "KBX 100A")
        pick("Select category", "Fuel")
        type("Description", "Diesel")
        type("Amount (KES)", "2500")
        click("Save")
        waitText("Expense of KES 2500 recorded for KBX 100A.")
        synchronized(server.store) {
            val e = server.store.expenses.single()
            // The category is stored in lower case, the date is today, and createdBy is the
            // signed-in accountant's id.
            assertEquals(listOf(truck, "fuel", 2500.0, uid(email), "$today"), listOf("${e.truckId}", e.category, e.amount, e.createdBy, e.date))
        }
        back()
        click("Services")
        section("Logistics")
        click("Truck cost summary")
        // Load runs the summary for the default period, today, which includes the expense.
        click("Load")
        waitSeq("Truck: KBX 100A")
        waitText("Fuel (KES): 2500")
        waitSeq("Totals")
        back()
        click("Truck cost report")
        click("Open report")
        // The report opens with today as its start date.
        docShows("Truck cost report", "sdate: $today")
    }

    @Test
    fun orderInvoiceOpensForThePickedBilledDelivery() {
        val (client, shop, truck) = seed()
        // Meter closes of 300 and then 800 with no open reading; the invoice picker lists the
        // first delivery as 300 L.
        officeDelivery(client, shop, truck, "300")
        officeDelivery(client, shop, truck, "800")
        signInAdmin()
        click("Services")
        section("Records")
        click("Order invoice")
        click("$today · Mama Shop · Ann Wanjiru · 300 L")
        click("Open invoice")
        docShows("Order invoice", "id: 1", "client: $client")
        // The invoice query holds only id and client, both Base64-encoded.
        assertEquals(mapOf("id" to b64("1"), "client" to b64(client)), pageQuery())
    }

    @Test
    fun officerAssignsATripLoadThatReachesTheDriverAndSurvivesARestart() {
        seed()
        val truck = post("register_truck.php", "truck_name" to "KBY 200B").getString("id")
        val driver = uid(staff("driver", "Dan").first)
        val (email, password) = staff("logistics", "Lucy")
        signIn(email, password)
        // The driver dropdown starts with nothing chosen, shown as a dash.
        pick("—", "Dan Otieno")
        pick("Choose truck", "KBY 200B")
        // Zero, 11001 and a word each leave Save disabled.
        listOf("0", "11001", "many").forEach {
            type("Litres at plant", it)
            compose.onNode(hasText("Save") and hasClickAction()).assertIsNotEnabled()
        }
        type("Litres at plant", "4000")
        click("Save")
        // The draft is stored under the officer's login id, with saved set.
        val draft = TripLoadDraft(driver, truck, "4000", saved = true)
        compose.waitUntil(10_000) { TripLoadStore.load(compose.activity, gate.loginUserId) == draft }
        // The server lists the load on the driver's board with the chosen truck and litres.
        val load = post("driver_trip_board.php", "driver_id" to driver).getJSONArray("assigned_loads").getJSONObject(0)
        assertEquals(listOf(truck, "4000"), listOf(load.getString("truck_id"), load.getString("load_litres")))
        // A new Gate with the same login id reads the same draft back.
        assertEquals(draft, TripLoadStore.load(compose.activity, restartedGate().loginUserId))
        // After the activity is recreated, the form shows the stored driver, truck and litres
        // again, and Save stays disabled, matching saved = true.
        compose.activityRule.scenario.recreate()
        waitText("Dan Otieno")
        waitText("KBY 200B")
        waitText("4000")
        compose.onNode(hasText("Save") and hasClickAction()).assertIsNotEnabled()
    }

    @Test
    fun officerApprovesDeniesAndCorrectsPendingDeliveries() {
        val (_, shop, truck) = seed()
        val driver = uid(staff("driver", "Dan").first)
        post("logistics_assign_driver_load.php", "driver_id" to driver, "truck_id" to truck, "load_litres" to "3000")
        val trip = post("driver_start_trip.php", "driver_id" to driver, "truck_id" to truck).getString("trip_id")
        // Three pending deliveries of 100, 200 and 300 L on one trip, which become records 1 to 3.
        listOf("100", "200", "300").forEach { post("driver_save_delivery.php", "driver_id" to driver, "trip_id" to trip, "shop_id" to shop, "litres" to it) }
        val (email, password) = staff("logistics", "Lucy")
        signIn(email, password)
        // The review list shows the pending deliveries, and the first Approve button acts on
        // delivery #1.
        waitText("Mama Shop · 100 L", substring = true)
        click("Approve")
        // Billing uses the shop's price from seed: 100 L at 2.
        waitText("Delivery #1 approved: 100 L billed at KES 2 per L.")
        // Waits for the approved row to leave the list, so the next Deny acts on #2.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Mama Shop · 100 L", substring = true)).fetchSemanticsNodes().isEmpty() }
        click("Deny")
        waitText("Delivery #2 denied.")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Mama Shop · 200 L", substring = true)).fetchSemanticsNodes().isEmpty() }
        // Only #3 is left, so the correction applies to it.
        type("Correct litres", "250")
        click("Save correction")
        waitText("Correction sent to finance for approval.")
        synchronized(server.store) {
            val (one, two, three) = server.store.deliveries
            assertEquals(listOf("approved", 100.0, 2.0), listOf(one.status, one.billedQty, one.unitPrice))
            // Deny stores a fixed review note.
            assertEquals(listOf("denied", "Denied from app"), listOf(two.status, two.reviewNote))
            // A correction leaves the delivery pending at 300 L and opens a finance request
            // instead.
            assertEquals(listOf("pending", 300.0), listOf(three.status, three.litres))
            val request = server.store.financeRequests.single()
            // The request names the officer as requestor and states the old and new litres.
            assertEquals(listOf("Lucy Otieno", "Change delivery #3 (Mama Shop) from 300 L to 250 L"), listOf(request.requestor, request.request))
        }
    }
}
