// Stand-in for the company's admin server, used by the tests and the start example: client accounts,
// M-Pesa receipts and STK checkouts (billing stand-in: unpaid until a test marks them paid), sales,
// dashboards, the day routine and feedback.
package ke.co.puresafe.standin

import java.time.LocalDate

internal fun Routes.payments(s: Store) {
    on("app_account.php") { p ->
        val c = s.client(p.int("user_id")) ?: fail("No client account is linked yet.")
        val bills = s.deliveries.filter { it.clientId == c.id && it.status == "approved" && it.billedQty > 0 }
            .sortedWith(compareBy<Delivery> { it.date }.thenBy { it.id })
        val paid = s.payments.filter { it.clientId == c.id }.sortedWith(compareBy<Payment> { it.date }.thenBy { it.id })
        var left = paid.sumOf { it.amount }
        val billRows = bills.map { d ->
            val status = when {
                left >= d.amount - 0.005 -> "Paid"
                left > 0 -> "Part paid"
                else -> "Unpaid"
            }
            left -= d.amount
            obj("id" to d.id, "date" to d.date, "shop" to s.shop(d.shopId)?.name, "litres" to d.billedQty, "amount" to d.amount, "status" to status)
        }
        ok("balance" to bills.sumOf { it.amount } - paid.sumOf { it.amount }, "bills" to billRows,
            "payments" to paid.map { obj("id" to it.id, "date" to it.date, "receipt" to it.transId, "account" to it.billRef.ifEmpty { it.msisdn }, "amount" to it.amount) })
    }
    on("get_mpesa_statements.php") { p ->
        rows(s.payments.sortedWith(compareByDescending<Payment> { it.date }.thenByDescending { it.id }).map {
            obj("id" to it.id, "TransID" to it.transId, "TransAmount" to it.amount, "BillRefNumber" to it.billRef, "MSISDN" to it.msisdn,
                "date" to it.date, "status" to if (it.matched) "matched" else "unmatched", "shop_name" to (s.shop(it.shopId)?.name ?: ""))
        }, p)
    }
    on("get_payment_queue.php") { p ->
        rows(s.payments.filter { !it.matched }.sortedWith(compareByDescending<Payment> { it.date }.thenByDescending { it.id }).map {
            obj("id" to it.id, "date" to it.date, "TransID" to it.transId, "TransAmount" to it.amount, "BillRefNumber" to it.billRef)
        }, p)
    }
    on("auto_match_payment.php") { p ->
        val r = s.receipt(p["transID"]) ?: fail("No receipt ${p["transID"]}.")
        if (r.matched) fail("${r.transId} is already matched.")
        val shop = s.shopByCode(r.billRef) ?: fail("No shop has account ${r.billRef}. Assign it by hand.")
        r.shopId = shop.id; r.clientId = shop.clientId; r.assignedBy = p["assigned_by"]
        msg("Matched ${r.transId} to ${shop.name} (${shop.code}).")
    }
    on("assign_payment.php") { p ->
        val shop = s.shop(p.int("shop")) ?: fail("Pick a shop.")
        val r = s.receipt(p["transID"]) ?: fail("No receipt ${p["transID"]}.")
        if (r.matched) fail("${r.transId} is already matched.")
        r.shopId = shop.id; r.clientId = p.int("client").takeIf { it != 0 } ?: shop.clientId; r.assignedBy = p["assigned_by"]
        msg("Assigned ${r.transId} to ${shop.name}.")
    }
    on("prompt_payment.php") { p ->
        val amount = p.num("amount")?.takeIf { it > 0 } ?: fail("Enter an amount above 0.")
        if (p["phone_number"].isEmpty()) fail("Enter the M-Pesa phone number.")
        // No request goes out to M-Pesa here. A real STK push makes the customer's handset ask
        // them to approve the payment. This stub only stores the checkout with a random id.
        // check_stk_status then reports it as pending until markStkPaid flips it to paid.
        val c = StkCheckout("ws_CO_${s.nextId("checkout")}_${random(8)}", p.int("userID"), p["phone_number"], amount)
        s.checkouts += c
        msg("M-Pesa prompt sent to ${c.phone}.", "checkout_request_id" to c.id)
    }
    on("check_stk_status.php") { p ->
        val c = s.checkouts.find { it.id == p["checkout_request_id"] } ?: fail("Unknown checkout.")
        if (c.paid) msg("Payment Confirmed") else obj("status" to "pending")
    }
    on("verify_statements.php") { p ->
        val lines = p["portal"].lines().map { it.trim() }.filter { it.isNotEmpty() }
        val notFound = mutableListOf<String>()
        val mismatch = mutableListOf<String>()
        for (line in lines) {
            val parts = line.split(Regex("[\\t, ]+"))
            val r = s.receipt(parts[0])
            if (r == null) notFound += parts[0]
            else if (parts.getOrNull(1)?.toDoubleOrNull()?.let { kotlin.math.abs(it - r.amount) < 0.005 } != true) mismatch += parts[0]
        }
        val list = { l: List<String> -> if (l.isEmpty()) "" else " (${l.joinToString(", ")})" }
        msg("${lines.size} line(s): ${lines.size - notFound.size - mismatch.size} matched, ${notFound.size} not found${list(notFound)}, " +
            "${mismatch.size} amount mismatch${list(mismatch)}.")
    }
    on("get_sales_by_place.php") {
        val sold = s.deliveries.filter { it.status == "approved" && it.shopId != 0 }
        val group = { key: (Delivery) -> String ->
            sold.groupBy(key).toSortedMap().map { (name, ds) ->
                obj("name" to name, "litres" to Math.round(ds.sumOf { it.litres }), "amount" to Math.round(ds.sumOf { it.amount }))
            }
        }
        val loc = { d: Delivery -> s.shop(d.shopId)?.let { s.location(it.locationId) } }
        ok("by_location" to group { loc(it)?.name ?: "Unassigned" }, "by_county" to group { loc(it)?.county?.ifEmpty { null } ?: "Unassigned" })
    }

    on("get_accounts_dashboard_data.php") { p ->
        val to = LocalDate.now()
        val from = when (p["period"]) { "week" -> to.minusDays(6); "month" -> to.withDayOfMonth(1); else -> to }.toString()
        val inRange = { d: String -> d.take(10) >= from && d.take(10) <= to.toString() }
        val done = s.deliveries.filter { it.status == "approved" && inRange(it.date) }
        val trips = s.trips.filter { inRange(it.startedAt) }
        val staff = s.users.filter { it.role != "client" }
        val priced = s.shops.filter { it.unitPrice > 0 }
        val types = s.shopTypes.filter { it.id == 2 || it.id == 3 }.map { t ->
            val shops = s.shops.filter { it.typeId == t.id }
            val dormant = shops.count { s.recentDeliveries(it.id) <= 1 }
            obj("label" to t.type, "shop_type" to t.id, "dormant" to dormant, "active" to shops.size - dormant, "total" to shops.size)
        }
        val sum = { k: String -> types.sumOf { it.getInt(k) } }
        ok("range_label" to "$from to $to", "data" to obj(
            "litres" to done.sumOf { it.litres }, "deliveries" to done.size, "trip_load" to trips.sumOf { it.loadLitres }, "trips" to trips.size,
            "pending" to s.deliveries.count { it.status == "pending" }, "cash" to done.sumOf { it.amount },
            "till" to s.payments.filter { inRange(it.date) }.sumOf { it.amount },
            "debts" to s.deliveries.filter { it.status == "approved" }.sumOf { it.amount } - s.payments.sumOf { it.amount },
            "requests" to s.financeRequests.count { it.status == "pending" },
            "price" to if (priced.isEmpty()) 0.0 else priced.sumOf { it.unitPrice } / priced.size,
            "clients" to s.clients.size, "shops" to s.shops.size, "trucks" to s.trucks.size, "drivers" to staff.count { it.role == "driver" },
            "tanks" to s.tanks.size, "locations" to s.locations.size, "franchise_shops" to s.shops.count { it.typeId == 3 },
            "employees" to staff.size, "accountants" to staff.count { it.role == "accountant" }, "qas" to 0,
            "logistics" to staff.count { it.role == "logistics" },
            "shop_categories" to obj("types" to types, "totals" to obj("dormant" to sum("dormant"), "active" to sum("active"), "all" to sum("total")),
                "dormant_label" to "Dormant (at most 1 delivery in 30 days)", "active_label" to "Active"),
            "unmatched_paybill" to s.payments.count { !it.matched }))
    }
    on("day_routine.php") {
        ok("date" to today(), "orders_due_today" to s.orders.count { it.deliveryDate == today() && it.status == "pending" },
            "deliveries_pending_review" to s.deliveries.count { it.status == "pending" }, "open_trips" to s.trips.count { it.endedAt.isEmpty() },
            "loads_waiting" to s.loads.count { it.tripId == 0 }, "unmatched_paybill" to s.payments.count { !it.matched },
            "finance_requests" to s.financeRequests.count { it.status == "pending" })
    }
    on("submit_feedback.php") { p ->
        if (p["feedback"].isEmpty()) fail("Write your feedback first.")
        s.feedback += Feedback(s.nextId("feedback"), p["userID"], p["feedback"])
        msg("Thank you for your feedback.")
    }
}
