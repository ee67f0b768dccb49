/*
 * Runs the customer side of the app end to end. Each test seeds the server through the app's own
 * Api: a client record, a login, a signup code, a shop, billed deliveries and a Paybill receipt.
 * It then signs the customer in, drives the screens, and checks both what they show and what the
 * server's store holds. The helpers build on one another: linkedCustomer needs customer and code,
 * billed needs shop, and paid relies on the shop code that billed's shop receives, so paid must
 * run after billed.
 */
package ke.co.puresafe.android

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

class CustomerTest : AppTest() {
    private val email = "ann@puresafe.test"
    private val password = "secret1"

    /**
     * Reads the id with get, so a reply without one throws and fails the test during setup;
     * toString covers numeric and text ids alike.
     */
    private fun id(reply: JSONObject) = reply.get("id").toString()

    /** A client record and a customer login not yet linked to it: (client id, account id). */
    private fun customer(): Pair<String, String> {
        // The client record and the login share a contact but stay separate; the login's user_id
        // is an account id, not the client id.
        val client = id(post("register_client.php", "first_name" to "Ann", "last_name" to "Wanjiru", "contact" to "0712000111"))
        val user = post("signup_client.php", "username" to "Ann", "contact" to "0712000111", "email" to email, "password" to password)
        return client to user.get("user_id").toString()
    }

    /**
     * Asks the server for a signup code for the client record; linking below and in the first test
     * uses it.
     */
    private fun code(client: String) = post("get_client_signup_code.php", "client_id" to client).getString("code")

    private fun linkedCustomer(): String {
        val (client, user) = customer()
        // Verifying the code links the login to the client record, the same link the Link my
        // account screen makes in the first test.
        post("verify_code.php", "userID" to user, "code" to code(client))
        return client
    }

    /** The client's shop "Ann Refill" (code PS0001) at Westlands. */
    private fun shop(client: String): String {
        val location = id(post("register_location.php", "location_name" to "Westlands"))
        // The empty shop_code lets the server assign one; paid relies on this first shop getting
        // PS0001.
        val reply = post("register_shop.php", "client_id" to client, "location_id" to location, "shop_type_id" to "2", "shop_name" to "Ann Refill", "shop_code" to "")
        return id(reply.getJSONObject("shop"))
    }

    /** Two billed deliveries at KES 2 a litre: #1 on 2026-01-10 (100 L, KES 200) and #2 on 2026-01-20 (50 L, KES 100). */
    private fun billed(client: String) {
        val shop = shop(client)
        val truck = id(post("register_truck.php", "truck_name" to "KBX 100A"))
        // Each triple is (date, meter close, billed litres) with no meter open; at 2 a litre, 100
        // L bills KES 200 and 50 L bills KES 100, 300 in all.
        listOf(Triple("2026-01-10", "100", "100"), Triple("2026-01-20", "150", "50")).forEach { (date, close, qty) ->
            post("record_delivery.php", "truck" to truck, "shop" to shop, "order" to "0", "client" to "", "date" to date,
                "meter_open" to "", "meter_close" to close, "billed_qty" to qty, "unit_price" to "2")
        }
    }

    /** A KES 200 Paybill receipt on 2026-01-15, matched to the shop by its account PS0001. */
    private fun paid() {
        // The receipt carries account PS0001, and auto_match_payment ties it to the shop with that
        // code, paying the first invoice of 200 exactly.
        server.addPaybillReceipt("RCPT1", 200.0, "PS0001", date = "2026-01-15")
        post("auto_match_payment.php", "transID" to "RCPT1", "assigned_by" to "1")
    }

    private fun signInCustomer() = signIn(email, password)

    @Test
    fun customerLinksTheAccountWithTheOfficeCode() {
        val (client, user) = customer()
        val code = code(client)
        signInCustomer()
        // Before linking, userId is 0: the login is not yet tied to a client record.
        assertEquals("0", gate.userId)
        click("Link my account")
        type("Code", code)
        click("Save")
        waitText("Account linked to Ann Wanjiru.")
        compose.waitUntil(10_000) { gate.userId == client }
        // A restarted gate reads the client id back, so the link is stored and not only held in
        // memory.
        assertEquals(client, restartedGate().userId)
        // The server's threads share the store, so it is read under its own lock.
        synchronized(server.store) {
            assertEquals(client.toInt(), server.store.userByEmail(email)!!.clientId)
            // The code is marked as used by the login's account id, not by the client id.
            assertEquals(user.toInt(), server.store.signupCodes.single { it.code == code }.usedBy)
        }
    }

    @Test
    fun homeShowsTheShopContactOrdersAndWhichReceiptPaidEachInvoice() {
        val client = linkedCustomer()
        billed(client)
        paid()
        // The order's user_id is the client id, the value a linked customer's gate holds.
        post("make_order.php", "shop_name" to "Ann Refill", "location" to "Westlands", "delivery_date" to "2026-02-01", "litres" to "300", "user_id" to client)
        signInCustomer()
        waitText("Ann Refill")
        waitText("Location: Westlands")
        waitText("Contact: 0712000111")
        click("My orders")
        waitText("Delivery 2026-02-01")
        waitText("pending")
        click("Invoices")
        // The 200 receipt covers invoice 1 exactly and is named; nothing is left for invoice 2, so
        // it stays unpaid.
        waitText("Invoice 1 · 2026-01-10 · paid by RCPT1")
        waitText("Invoice 2 · 2026-01-20 · unpaid")
    }

    @Test
    fun transactionsAreNewestFirstAndAnInvoiceOpensInTheApp() {
        val client = linkedCustomer()
        billed(client)
        paid()
        signInCustomer()
        click("Transactions")
        waitText("2026-01-10 · 100 L")
        waitText("2026-01-15 · account PS0001 · KES 200")
        // Collects every text holding the month prefix in screen order, so the assertion below
        // checks the order from top to bottom.
        val details = compose.onAllNodes(hasText("2026-01-", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        // Deliveries and the receipt come newest first, and each delivery appears twice: once with
        // its amount and once without.
        assertEquals(listOf("2026-01-20 · 50 L · KES 100", "2026-01-20 · 50 L", "2026-01-15 · account PS0001 · KES 200",
            "2026-01-10 · 100 L · KES 200", "2026-01-10 · 100 L"), details)
        // Opens the first invoice link; the test waits for the document screen's failure text and
        // then reads the file the download left in the cache.
        compose.onAllNodes(hasText("Invoice") and hasClickAction())[0].performClick()
        waitText("Could not show the document", substring = true, timeout = 15_000)
        // The first link is the newer invoice, id 2, as the PDF text confirms; both keys are
        // Base64 and then URL-encoded, as pdfUrl does.
        assertEquals(Api.HOST + "reports/pdf/order-invoice.php?id=Mg%3D%3D&client=MQ%3D%3D", gate.pageUrl)
        val file = File(compose.activity.cacheDir, "puresafe-doc.pdf")
        assertEquals("%PDF", file.readBytes().copyOf(4).toString(Charsets.US_ASCII))
        val text = Loader.loadPDF(file).use { PDFTextStripper().getText(it) }
        assertTrue(text, text.startsWith("Order invoice") && "id: 2" in text && "client: $client" in text)
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForIdle()
        assertEquals("app", gate.route)
        // Back leaves the document and lands on the app's Home tab.
        assertEquals("Home", gate.tab)
    }

    @Test
    fun orderFromANearbyShopThenDeleteIt() {
        val client = linkedCustomer()
        val shop = shop(client)
        signInCustomer()
        click("New order")
        // The shop picker lists the client's shop as name · location; the order then stores that
        // shop, its location and today's date.
        click("Ann Refill · Westlands")
        type("Litres", "500")
        click("Place order")
        waitText("Order placed (#1).")
        synchronized(server.store) {
            val order = server.store.orders.single()
            assertEquals(listOf(client.toInt(), shop.toInt()), listOf(order.clientId, order.shopId))
            assertEquals(listOf("Ann Refill", "Westlands", todayApiDate()), listOf(order.shopName, order.location, order.deliveryDate))
            // Compared with zero tolerance, so the 500 litres must be stored exactly.
            assertEquals(500.0, order.litres, 0.0)
        }
        click("My orders")
        waitText("Shop: Ann Refill")
        click("Delete")
        waitText("Order #1 deleted.")
        waitText("No orders yet.")
        // Deleting the only order shows the empty-list text and leaves the server with no orders.
        synchronized(server.store) { assertTrue(server.store.orders.isEmpty()) }
    }

    // A text field in a dialog never lets Compose go idle under Robolectric when the width is over 320dp (robolectric#8460).
    @Test
    @Config(qualifiers = "w320dp-h3000dp")
    fun payByMpesaWaitsForThePinThenConfirmsAndReloadsTheBalance() {
        val client = linkedCustomer()
        billed(client)
        signInCustomer()
        click("Payments")
        // The balance is the two billed deliveries, 200 + 100, with no payment yet.
        waitText("KES 300")
        compose.waitUntil(10_000) { gate.shopContact.isNotEmpty() } // the dialog starts from the loaded contact phone
        click("Pay with M-Pesa")
        waitText("0712000111")
        click("Pay")
        waitText("Enter your M-Pesa PIN on your phone.")
        // The app polls the payment status, and the counter shows attempt 1 of 20 while the
        // checkout is still pending.
        waitText("Waiting for M-Pesa confirmation… (1/20)", timeout = 8_000)
        // Marks the single pending STK checkout paid on the server, which a later poll sees.
        server.markStkPaid(server.pendingCheckouts().single())
        waitText("Payment Confirmed", timeout = 15_000)
        // The reloaded balance is 0, because the 300 payment covers both bills.
        waitText("KES 0")
        synchronized(server.store) {
            val payment = server.store.payments.single()
            // The payment is stored as an stk payment for the client id and the dialog's phone,
            // for the full 300.
            assertEquals(listOf("stk", client, "0712000111"), listOf(payment.source, payment.clientId.toString(), payment.msisdn))
            assertEquals(300.0, payment.amount, 0.0)
        }
    }

    @Test
    fun feedbackIsStoredAndBlankFeedbackShowsTheServersError() {
        val client = linkedCustomer()
        signInCustomer()
        click("Feedback")
        click("Send")
        // The app lets blank feedback through, and the message shown is the server's own error
        // text.
        waitText("Write your feedback first.")
        type("Your feedback", "The driver came early.")
        click("Send")
        waitText("Thank you for your feedback.")
        synchronized(server.store) {
            val feedback = server.store.feedback.single()
            assertEquals(listOf(client, "The driver came early."), listOf(feedback.userId, feedback.text))
        }
    }

    @Test
    fun theDevicePositionIsReportedAndTheNearestBranchShown() {
        // The device fix set below lies about 1.7 km from the second branch and hundreds of
        // kilometres from the first.
        post("register_branch.php", "name" to "Mombasa", "latitude" to "-4.0435", "longitude" to "39.6682")
        post("register_branch.php", "name" to "Westlands", "latitude" to "-1.2676", "longitude" to "36.8108")
        linkedCustomer()
        // Grants fine location and sets a recent last-known GPS fix, which the app reads after
        // sign-in.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = shadowOf(compose.activity.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -1.28; longitude = 36.82; time = System.currentTimeMillis()
        })
        signInCustomer()
        compose.waitUntil(10_000) { gate.nearestBranchName.isNotEmpty() }
        // The gate keeps the fix as text, while the server stores it as numbers on the user.
        assertEquals(listOf("Westlands", "-1.28", "36.82"), listOf(gate.nearestBranchName, gate.clientLat, gate.clientLng))
        // Worked out from the coordinates: about 1.38 km of latitude and 1.02 km of longitude give
        // about 1.72 km, shown to one decimal.
        waitText("Nearest branch: Westlands · 1.7 km")
        synchronized(server.store) {
            val user = server.store.userByEmail(email)!!
            assertEquals(listOf(-1.28, 36.82), listOf(user.lat, user.lng))
        }
    }
}
