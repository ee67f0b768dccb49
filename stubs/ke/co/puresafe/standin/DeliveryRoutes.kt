// Stand-in for the company's admin server, used by the tests and the start example: orders, load
// assignments, driver trips, deliveries, the logistics review queue and finance requests.
package ke.co.puresafe.standin

import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

internal fun Routes.deliveries(s: Store) {
    on("make_order.php") { p ->
        if (p["shop_name"].isEmpty() || p["delivery_date"].isEmpty()) fail("Enter the shop and the delivery date.")
        val o = Order(s.nextId("order"), p.int("user_id"), p.int("shop_id"), p["shop_name"], p["location"], p["delivery_date"],
            p.num("litres") ?: 0.0, p.num("latitude"), p.num("longitude"))
        s.orders += o
        msg("Order placed (#${o.id}).", "id" to o.id)
    }
    on("get_client_orders.php") { p ->
        rows(s.orders.filter { it.clientId == p.int("userID") }.sortedByDescending { it.id }.map {
            obj("id" to it.id, "shop_name" to it.shopName, "location" to it.location, "delivery_date" to it.deliveryDate,
                "litres" to it.litres, "status" to it.status)
        }, p)
    }
    on("delete_order.php") { p ->
        val o = s.orders.find { it.id == p.int("order_id") } ?: fail("Unknown order.")
        s.orders.remove(o)
        msg("Order #${o.id} deleted.")
    }
    on("get_orders.php") { p ->
        rows(s.orders.sortedByDescending { it.id }.map {
            obj("id" to it.id, "shop_name" to it.shopName, "client_name" to (s.client(it.clientId)?.name ?: ""),
                "delivery_date" to it.deliveryDate, "litres" to it.litres, "status" to it.status)
        }, p)
    }

    on("record_delivery.php") { p ->
        val t = s.truck(p.int("truck")) ?: fail("Pick a truck.")
        val shop = if (p.int("shop") == 0) null else s.shop(p.int("shop")) ?: fail("Unknown shop.")
        val close = p.num("meter_close") ?: fail("Enter the closing meter reading.")
        val litres = close - t.lastMeterClose
        if (litres <= 0 || litres > 11000) fail("Closing meter ${num(close)} gives ${num(litres)} L from opening ${num(t.lastMeterClose)}; it must be 1 to 11000 L.")
        val client = if (shop == null) 0 else p.int("client").takeIf { it != 0 } ?: shop.clientId
        val date = p.or("date", today())
        val d = Delivery(s.nextId("delivery"), t.id, shop?.id ?: 0, client, date, "$date ${now().substring(11)}", litres,
            billedQty = if (shop == null) 0.0 else p.num("billed_qty") ?: litres,
            unitPrice = if (shop == null) 0.0 else p.num("unit_price")?.takeIf { it > 0 } ?: shop.unitPrice,
            status = "approved", orderId = p.int("order"), meterOpen = t.lastMeterClose, meterClose = close)
        s.deliveries += d
        t.lastMeterClose = close
        s.orders.find { it.id == d.orderId }?.status = "delivered"
        msg("Delivery recorded (#${d.id}): ${num(litres)} L.", "id" to d.id)
    }
    on("logistics_driver_trucks.php") { ok("driver_trucks" to s.trucks.map { truckRow(it) }) }
    on("logistics_assign_driver_load.php") { p ->
        val driver = s.user(p.int("driver_id")) ?: fail("Pick a driver.")
        val t = s.truck(p.int("truck_id")) ?: fail("Pick a truck.")
        val litres = p.num("load_litres")?.takeIf { it >= 1 && it <= 11000 } ?: fail("Load must be 1 to 11000 L.")
        s.loads.removeAll { it.driverId == driver.id && it.truckId == t.id && it.tripId == 0 }
        s.loads += Load(s.nextId("load"), driver.id, t.id, litres)
        msg("Load of ${num(litres)} L assigned to ${driver.name} on ${t.reg}.")
    }
    on("driver_trip_board.php") { p ->
        val u = s.user(p.int("driver_id")) ?: fail("Unknown driver.")
        val mine = s.deliveries.filter { it.driverId == u.id }.sortedWith(compareByDescending<Delivery> { it.deliveredAt }.thenByDescending { it.id })
        val todays = mine.filter { it.date == today() }
        val trip = s.openTrip(u.id)
        val dRow = { d: Delivery ->
            val n = s.trip(d.tripId)?.number ?: 0
            obj("id" to d.id, "shop_name" to (s.shop(d.shopId)?.name ?: "Cleaning"), "litres" to d.litres, "delivered_at" to d.deliveredAt,
                "approval_status" to d.status, "trip_number" to n, "trip_label" to "Trip $n", "truck_label" to s.truck(d.truckId)?.reg,
                "review_note" to d.reviewNote)
        }
        ok("profile" to obj("id" to u.id, "name" to u.name, "role" to u.role, "email" to u.email, "phone" to u.phone),
            "summary" to obj("pending_total" to mine.count { it.status == "pending" }, "approved_today" to todays.count { it.status == "approved" },
                "litres_today" to todays.filter { it.status == "approved" }.sumOf { it.litres }),
            "trip" to trip?.let {
                obj("id" to it.id, "trip_number" to it.number, "load_litres" to it.loadLitres, "remaining_litres" to s.remaining(it),
                    "started_at" to it.startedAt, "duration_label" to duration(it.startedAt))
            },
            "driver_trucks" to s.loads.filter { it.driverId == u.id }.map { it.truckId }.distinct().mapNotNull { s.truck(it) }.map { truckRow(it) },
            "assigned_loads" to s.loads.filter { it.driverId == u.id && it.tripId == 0 }.map { obj("truck_id" to it.truckId, "load_litres" to it.litres) },
            "trip_deliveries" to mine.filter { trip != null && it.tripId == trip.id }.map(dRow),
            "delivery_history" to mine.map(dRow),
            "recent_deliveries" to mine.take(10).map(dRow))
    }
    on("driver_start_trip.php") { p ->
        val u = s.user(p.int("driver_id")) ?: fail("Unknown driver.")
        if (s.openTrip(u.id) != null) fail("End your open trip first.")
        val load = s.loads.find { it.driverId == u.id && it.truckId == p.int("truck_id") && it.tripId == 0 }
            ?: fail("No load is assigned to you on this truck.")
        val t = Trip(s.nextId("trip"), u.id, load.truckId, s.trips.count { it.driverId == u.id } + 1, load.litres)
        s.trips += t
        load.tripId = t.id
        msg("Trip ${t.number} started with ${num(t.loadLitres)} L.", "trip_id" to t.id)
    }
    on("driver_save_delivery.php") { p ->
        val t = s.trip(p.int("trip_id"))?.takeIf { it.driverId == p.int("driver_id") && it.endedAt.isEmpty() }
            ?: fail("This trip is not open.")
        val shop = s.shop(p.int("shop_id")) ?: fail("Pick a shop.")
        val litres = p.num("litres")?.takeIf { it > 0 } ?: fail("Enter the litres delivered.")
        if (litres > s.remaining(t) + 1e-9) fail("Only ${num(s.remaining(t))} L are left on this trip.")
        val d = Delivery(s.nextId("delivery"), t.truckId, shop.id, shop.clientId, today(), now(), litres, tripId = t.id, driverId = t.driverId)
        s.deliveries += d
        msg("Delivery saved (#${d.id}): ${num(litres)} L to ${shop.name}. Waiting for review.", "id" to d.id)
    }
    on("driver_end_trip.php") { p ->
        val t = s.trip(p.int("trip_id"))?.takeIf { it.driverId == p.int("driver_id") && it.endedAt.isEmpty() }
            ?: fail("This trip is not open.")
        t.endedAt = now()
        msg("Trip ${t.number} ended.")
    }
    on("logistics_delivery_queue.php") { p ->
        rows(s.deliveries.filter { it.status == "pending" }.map {
            obj("id" to it.id, "shop_name" to s.shop(it.shopId)?.name, "litres" to it.litres, "delivered_at" to it.deliveredAt,
                "driver_name" to s.user(it.driverId)?.name, "truck" to s.truck(it.truckId)?.reg)
        }, p)
    }
    on("logistics_review_delivery.php") { p ->
        val d = s.delivery(p.int("record_id")) ?: fail("Unknown delivery.")
        val shop = s.shop(d.shopId)
        when (p["action"]) {
            "approve", "deny" -> {
                if (d.status != "pending") fail("Delivery #${d.id} is already ${d.status}.")
                d.reviewerId = p.int("reviewer_id")
                if (p["action"] == "deny") {
                    d.status = "denied"
                    d.reviewNote = p["review_note"]
                    msg("Delivery #${d.id} denied.")
                } else {
                    d.status = "approved"
                    d.billedQty = d.litres
                    d.unitPrice = shop?.unitPrice ?: 0.0
                    msg("Delivery #${d.id} approved: ${num(d.litres)} L billed at KES ${num(d.unitPrice)} per L.")
                }
            }
            "edit" -> {
                val litres = p.num("litres")?.takeIf { it > 0 } ?: fail("Enter the corrected litres.")
                s.financeRequests += FinanceRequest(s.nextId("request"), s.user(p.int("reviewer_id"))?.name ?: "User ${p["reviewer_id"]}",
                    "Change delivery #${d.id} (${shop?.name ?: "Cleaning"}) from ${num(d.litres)} L to ${num(litres)} L",
                    "delivery ${d.id} litres ${num(litres)}", d.id, litres)
                msg("Correction sent to finance for approval.")
            }
            else -> fail("Action must be approve, deny or edit.")
        }
    }
    on("get_deliveries.php") { p ->
        rows(s.deliveries.sortedWith(compareByDescending<Delivery> { it.date }.thenByDescending { it.id }).map {
            obj("id" to it.id, "client" to it.clientId.toString(), "client_name" to (s.client(it.clientId)?.name ?: ""),
                "shop_name" to (s.shop(it.shopId)?.name ?: "Cleaning"), "date" to it.date, "litres" to it.litres,
                "billed_qty" to it.billedQty, "unit_price" to it.unitPrice, "status" to it.status)
        }, p)
    }
    on("get_invoice_deliveries.php") { p ->
        rows(s.deliveries.filter { it.status == "approved" && it.clientId != 0 && it.billedQty > 0 && (p.int("driver_id") == 0 || it.driverId == p.int("driver_id")) }
            .sortedWith(compareByDescending<Delivery> { it.date }.thenByDescending { it.id }).map {
                obj("id" to it.id, "date" to it.date, "shop_name" to s.shop(it.shopId)?.name, "client_name" to s.client(it.clientId)?.name,
                    "litres" to it.litres, "billed_qty" to it.billedQty, "client_id" to it.clientId)
            }, p)
    }
    on("get_client_logistics_data.php") { p ->
        rows(s.deliveries.filter { it.status == "approved" && it.clientId != 0 && it.clientId == p.int("userID") }
            .sortedWith(compareByDescending<Delivery> { it.date }.thenByDescending { it.id }).map {
                val shop = s.shop(it.shopId)
                obj("id" to it.id, "date" to it.date, "shop_name" to shop?.name, "location_name" to shop?.let { sh -> s.location(sh.locationId)?.name },
                    "billed_qty" to it.billedQty)
            }, p)
    }

    on("get_finance_requests.php") { p ->
        rows(s.financeRequests.sortedByDescending { it.id }.map {
            obj("id" to it.id, "status" to it.status, "requestor" to it.requestor, "request" to it.request, "entry" to it.entry)
        }, p)
    }
    on("approve_finance_request.php") { p ->
        val r = s.financeRequests.find { it.id == p.int("requestID") && it.status == "pending" } ?: fail("No pending request #${p["requestID"]}.")
        val d = s.delivery(r.deliveryId) ?: fail("Delivery #${r.deliveryId} no longer exists.")
        d.litres = r.litres
        if (d.billedQty > 0) d.billedQty = r.litres
        r.status = "approved"
        msg("Request #${r.id} approved: delivery #${d.id} is now ${num(d.litres)} L.")
    }
    on("decline_finance_request.php") { p ->
        val r = s.financeRequests.find { it.id == p.int("requestID") && it.status == "pending" } ?: fail("No pending request #${p["requestID"]}.")
        r.status = "declined"
        msg("Request #${r.id} declined.")
    }
}

private fun truckRow(t: Truck) = obj("id" to t.id, "label" to t.reg, "reg_number" to t.reg)

/** "1 h 5 min" since a "yyyy-MM-dd HH:mm" time. */
private fun duration(startedAt: String): String {
    val mins = Duration.between(LocalDateTime.parse(startedAt, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")), LocalDateTime.now()).toMinutes()
    return if (mins >= 60) "${mins / 60} h ${mins % 60} min" else "$mins min"
}
