/*
 * Runs the office money screens end to end against the test server: finance requests raised by
 * delivery edits, M-Pesa paybill receipts matched automatically or by hand, bulk unit prices and
 * deliveries recorded from truck meter readings. Each test seeds data with post calls to server
 * endpoints, signs in, clicks through the Compose UI and waits for on-screen text, then checks
 * server.store inside synchronized blocks. The last test calls RecordDeliveryAction directly on
 * the UI thread to reach each validation message without filling the form.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class OfficeMoneyTest : AppTest() {
    /** Client 1 "Ann Wanjiru", location 1 "Westlands" and shop 1 "Duka" (code PS0001), priced when [price] is given. */
    private fun shop(price: String? = null) {
        // The shop post names client 1 and location 1, so it relies on the two earlier posts
        // getting those ids.
        post("register_client.php", "first_name" to "Ann", "last_name" to "Wanjiru", "contact" to "712000111")
        post("register_location.php", "location_name" to "Westlands")
        post("register_shop.php", "client_id" to "1", "location_id" to "1", "shop_type_id" to "2", "shop_name" to "Duka")
        if (price != null) post("update_unit_price.php", "shop" to "1", "unit_price" to price)
    }

    /**
     * Several rows carry the same button text, so this clicks the clickable match at index and
     * waits for Compose to settle.
     */
    private fun clickNth(text: String, index: Int) {
        compose.onAllNodes(hasText(text) and hasClickAction())[index].performClick()
        compose.waitForIdle()
    }

    @Test
    fun financeRequestsApproveAndDeclineThenReload() {
        shop()
        post("register_truck.php", "truck_name" to "KDA 123A")
        val driver = uid(staff("driver", "Dan").first)
        // The driver gets a 1000 L load on truck 1, starts a trip and saves a 500 L delivery,
        // which becomes record 1 for the review step.
        post("logistics_assign_driver_load.php", "driver_id" to driver, "truck_id" to "1", "load_litres" to "1000")
        val trip = post("driver_start_trip.php", "driver_id" to driver, "truck_id" to "1").getString("trip_id")
        post("driver_save_delivery.php", "driver_id" to driver, "trip_id" to trip, "shop_id" to "1", "litres" to "500")
        // Two edit reviews of record 1 raise two finance requests, 450 L first and 480 L second.
        for (litres in listOf("450", "480")) {
            post("logistics_review_delivery.php", "reviewer_id" to "1", "record_id" to "1", "action" to "edit", "review_note" to "", "litres" to litres)
        }
        val (email, password) = staff("accountant", "Amy")
        signIn(email, password)
        click("Payments")
        click("Finance requests")
        waitText("Detail: Change delivery #1 (Duka) from 500 L to 480 L")
        waitText("Detail: Change delivery #1 (Duka) from 500 L to 450 L")
        // Approve at index 1 acts on request #1, the 450 L change, so the list shows the 480 L
        // request first.
        clickNth("Approve", 1)
        waitText("Status: approved")
        waitText("Request #1 approved: delivery #1 is now 450 L.", true)
        // The delivery now holds 450 L; Decline at index 0 refuses the remaining 480 L request.
        clickNth("Decline", 0)
        waitText("Status: declined")
        synchronized(server.store) {
            // Statuses follow creation order, and the declined request leaves the delivery at the
            // approved 450 L.
            assertEquals(listOf("approved", "declined"), server.store.financeRequests.map { it.status })
            assertEquals(450.0, server.store.delivery(1)!!.litres, 0.0)
        }
    }

    @Test
    fun paymentsAutoMatchAndAssignByHandReachTheClientAccount() {
        shop()
        // Ann signs up and is verified with the signup code issued for client 1, so her login
        // later sees the payments of the client owning Duka.
        val ann = post("signup_client.php", "username" to "Ann", "contact" to "712000111", "email" to "ann@puresafe.test", "password" to "secret1").getString("user_id")
        post("verify_code.php", "userID" to ann, "code" to post("get_client_signup_code.php", "client_id" to "1").getString("code"))
        // One receipt carries the phone number with a leading 0, the other the shop code in lower
        // case; only QPA1 is auto-matched, and QPA2 has to be assigned by hand.
        server.addPaybillReceipt("QPA2", 500.0, "0712000111")
        server.addPaybillReceipt("QPA1", 1000.0, "ps0001")
        signInAdmin()
        click("Payments")
        click("M-Pesa statement")
        waitText("M-Pesa QPA1")
        waitText("M-Pesa QPA2")
        waitText("TransID: QPA2")
        click("Auto-match")
        waitText("Matched QPA1 to Duka (PS0001).", true)
        click("Assign payment by hand")
        type("M-Pesa TransID", "QPA2")
        click("Duka · PS0001 · Ann Wanjiru")
        click("Assign")
        waitText("Assigned QPA2 to Duka.", true)
        back()
        // With both receipts assigned the unmatched queue is empty.
        waitText("No unmatched receipts in queue.")
        synchronized(server.store) {
            assertEquals(listOf(1 to 1, 1 to 1), server.store.payments.map { it.shopId to it.clientId })
        }
        val clientId = mutableStateOf("1")
        // The row selector is called directly with a shop row whose client is null, starting from
        // client id 1.
        SelectPaymentRowAction("2", JSONObject("""{"id":2,"client":null}"""), mutableStateOf(""), clientId)()
        assertEquals("", clientId.value) // a shop row with a null client sends no client
        back()
        click("Sign out")
        // Signed in as Ann, the client sees both receipts, and with no delivery charged the 1,000
        // and 500 paid show as a balance of KES -1,500.
        signIn("ann@puresafe.test", "secret1")
        click("Payments")
        waitText("M-Pesa QPA1")
        waitText("M-Pesa QPA2")
        waitText("KES -1,500")
    }

    @Test
    fun setBulkPriceShowsTheCurrentPriceAndSavesTheNewOne() {
        // Shop 1 starts at KES 100 per litre, which the picker label shows.
        shop("100")
        signInAdmin()
        click("Payments")
        click("Set bulk price")
        click("Duka · PS0001 · KES 100 per L")
        waitText("Current price: KES 100 per L")
        type("New price per litre (KES)", "120")
        click("Save price")
        waitText("Unit price for Duka set to KES 120 per L.")
        // After saving, both the picker label and the current price read 120.
        waitText("Duka · PS0001 · KES 120 per L")
        waitText("Current price: KES 120 per L")
        assertEquals(120.0, synchronized(server.store) { server.store.shop(1)!!.unitPrice }, 0.0)
    }

    @Test
    fun recordDeliveryStoresAnApprovedDeliveryAndTheTruckMeter() {
        shop("100")
        post("register_truck.php", "truck_name" to "KDA 123A")
        // A delivery with shop 0 and meter_close 1000 sets truck 1's last closing metre, which the
        // form then offers as its opening metre; it is delivery #1, so the form's save becomes #2.
        post("record_delivery.php", "truck" to "1", "shop" to "0", "meter_close" to "1000")
        signInAdmin()
        click("Services")
        click("Logistics")
        click("Record delivery")
        click("KDA 123A")
        waitText("Opening metre: 1000")
        type("Closing metre", "1600")
        // Litres are closing minus opening: 1600 - 1000 = 600.
        waitText("Litres: 600 L")
        click("Duka")
        waitText("Client: Ann Wanjiru · Delivery area: Westlands · Paybill account: PS0001")
        waitText("Unit price: KES 100")
        type("Billable quantity (L)", "590")
        click("Save delivery")
        waitText("Delivery recorded (#2): 600 L.")
        synchronized(server.store) {
            with(server.store.deliveries.last()) {
                // The saved delivery is approved for shop 1 and client 1, with measured and billed
                // litres kept apart: 600 measured, 590 billed.
                assertEquals(listOf("approved", 1, 1), listOf(status, shopId, clientId))
                assertEquals(listOf(600.0, 590.0, 100.0, 1000.0, 1600.0), listOf(litres, billedQty, unitPrice, meterOpen, meterClose))
            }
            assertEquals(1600.0, server.store.truck(1)!!.lastMeterClose, 0.0)
        }
        // The closing metre 1600 becomes the next opening metre, so 1500 gives -100 L and is
        // refused, while 1800 gives 200 L as delivery #3.
        waitText("Opening metre: 1600")
        type("Closing metre", "1500")
        click("Save delivery")
        waitText("Litres delivered cannot be negative.")
        type("Closing metre", "1800")
        click("Save delivery")
        waitText("Delivery recorded (#3): 200 L.")
    }

    @Test
    fun recordDeliveryChecksStopTheSaveAndCleaningNeedsNoShop() {
        post("register_truck.php", "truck_name" to "KDA 123A")
        // save runs RecordDeliveryAction with one input changed from valid defaults and returns
        // the message the action leaves in gate.output.
        fun save(litres: Double, truck: String = "1", date: String = "2026-12-01", close: String = "100", type: String = "external",
                 shop: String = "1", price: Double = 100.0, billed: Double = 10.0): String {
            compose.runOnUiThread {
                RecordDeliveryAction(litres, billed, gate, mutableStateOf(truck), mutableStateOf(date), mutableStateOf(close), mutableStateOf(type),
                    mutableStateOf(shop), mutableStateOf(price), mutableStateOf("1"), mutableStateOf("$billed"))()
            }
            return gate.output
        }
        // Each case breaks one input, so the expected message shows which check fires.
        assertEquals("Select a truck.", save(100.0, truck = ""))
        assertEquals("Enter the delivery date.", save(100.0, date = ""))
        assertEquals("Enter the closing metre.", save(100.0, close = ""))
        assertEquals("Litres delivered cannot be negative.", save(-5.0))
        assertEquals("Litres delivered cannot be zero.", save(0.0))
        // Anything above 11,000 L is refused; 11000.5 is just past it.
        assertEquals("Litres delivered cannot be more than 11,000 L.", save(11000.5))
        assertEquals("Select a shop.", save(100.0, shop = ""))
        assertEquals("Client has no set unit price.", save(100.0, price = 0.0))
        assertEquals("Billable quantity cannot be zero.", save(100.0, billed = 0.0))
        // No refused save reached the server.
        assertEquals(0, synchronized(server.store) { server.store.deliveries.size })
        // A cleaning delivery passes with no shop, no price and no billed quantity; idle lets the
        // save finish before the store is read.
        save(100.0, type = "cleaning", shop = "", price = 0.0, billed = 0.0)
        idle()
        synchronized(server.store) {
            // It is stored with shop and client 0 and its 100 litres.
            with(server.store.deliveries.single()) { assertEquals(listOf(0, 0, 100.0), listOf(shopId, clientId, litres)) }
        }
    }
}
