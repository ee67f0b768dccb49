// Stand-in for the company's admin server, used by the tests and the start example: sign-in, users,
// signup codes, clients, places, shops, trucks, tanks and truck costs.
package ke.co.puresafe.standin

internal fun Routes.accounts(s: Store) {
    on("login.php") { p ->
        val u = s.userByEmail(p["email"])?.takeIf { p["password"].isNotEmpty() && it.password == p["password"] }
            ?: fail("Wrong email or password.")
        if (u.status == "blocked") fail("This account is restricted.")
        msg("Welcome, ${u.name}.", "user_id" to u.id, "client_id" to u.clientId.toString(), "role" to u.role, "email" to u.email)
    }
    on("signup_client.php") { p ->
        if (p["email"].isEmpty() || p["password"].isEmpty()) fail("Enter an email and a password.")
        if (s.userByEmail(p["email"]) != null) fail("An account with this email already exists.")
        val u = User(s.nextId("user"), p["email"], p["password"], "client", p["username"], phone = p["contact"])
        s.users += u
        msg("Account created for ${u.email}.", "user_id" to u.id)
    }
    on("get_client_signup_code.php") { p ->
        val c = s.client(p.int("client_id")) ?: fail("Unknown client.")
        val code = s.signupCodes.find { it.clientId == c.id && it.usedBy == 0 }
            ?: SignupCode(c.id, s.newSignupCode()).also { s.signupCodes += it }
        msg("Signup code for ${c.name}: ${code.code}", "code" to code.code, "phone" to c.contact)
    }
    on("verify_code.php") { p ->
        val u = s.user(p.int("userID"))
        val code = s.signupCodes.find { it.code.equals(p["code"], true) && it.usedBy == 0 }
        if (u == null || code == null) fail("Invalid signup code.")
        u.clientId = code.clientId
        code.usedBy = u.id
        msg("Account linked to ${s.client(code.clientId)?.name}.", "client_id" to code.clientId.toString())
    }
    on("create_user.php") { p ->
        if (p["email"].isEmpty()) fail("Enter an email.")
        if (s.userByEmail(p["email"]) != null) fail("An account with this email already exists.")
        val role = p["role"].lowercase().ifEmpty { "driver" }
        val u = User(s.nextId("user"), p["email"], s.newPassword(), role, p["first_name"], p["middle_name"], p["last_name"], p["phone"])
        s.users += u
        msg("${role.cap()} account created. Email: ${u.email} Password: ${u.password}", "user_id" to u.id)
    }
    on("update_user.php") { p ->
        val u = s.user(p.int("user_id")) ?: fail("Unknown user.")
        u.firstName = p.or("first_name", u.firstName)
        u.middleName = p.or("middle_name", u.middleName)
        u.lastName = p.or("last_name", u.lastName)
        u.role = p.or("role", u.role).lowercase()
        u.status = p.or("status", u.status)
        u.phone = p.or("phone", u.phone)
        u.email = p.or("email", u.email)
        msg("${u.name} updated.")
    }
    on("block_user.php") { p ->
        val u = s.user(p.int("userID")) ?: fail("Unknown user.")
        u.status = if (u.status == "blocked") "1" else "blocked"
        msg(if (u.status == "blocked") "Access restricted for ${u.name}." else "Access restored for ${u.name}.")
    }
    on("reset_password.php") { p ->
        val u = s.user(p.int("userID")) ?: fail("Unknown user.")
        u.password = s.newPassword()
        msg("New password for ${u.email}: ${u.password}")
    }
    on("get_system_users.php") { p ->
        val staff = s.users.filter { it.role != "client" }.map {
            obj("id" to it.id, "first_name" to it.firstName, "middle_name" to it.middleName, "last_name" to it.lastName,
                "phone_number" to it.phone, "email" to it.email, "role" to it.role, "status" to it.status)
        }
        ok("users" to page(staff, p))
    }
    on("report_location.php") { p ->
        val u = s.user(p.int("user_id")) ?: fail("Unknown user.")
        val lat = p.num("latitude") ?: fail("Send a latitude and a longitude.")
        val lng = p.num("longitude") ?: fail("Send a latitude and a longitude.")
        u.lat = lat; u.lng = lng; u.locationAt = now()
        val (b, km) = s.nearestBranch(lat, lng)
        ok("branch" to (b?.name ?: ""), "km" to km)
    }
    on("get_staff_locations.php") { p ->
        rows(s.users.filter { it.role != "client" && it.lat != null }.map {
            val (b, km) = s.nearestBranch(it.lat!!, it.lng!!)
            obj("name" to it.name, "role_label" to it.role.cap(), "location_at" to it.locationAt, "branch" to (b?.name ?: ""), "km" to km)
        }, p)
    }

    on("register_client.php") { p ->
        if (p["first_name"].isEmpty()) fail("Enter the client's first name.")
        val c = Client(s.nextId("client"), p["first_name"], p["last_name"], p["contact"]).also { s.clients += it }
        msg("Client registered (id ${c.id}).", "id" to c.id)
    }
    on("update_client.php") { p ->
        val c = s.client(p.int("client_id")) ?: fail("Unknown client.")
        c.firstName = p.or("first_name", c.firstName)
        c.lastName = p.or("last_name", c.lastName)
        c.contact = p.or("contact", c.contact)
        msg("Client ${c.name} updated.")
    }
    on("get_clients.php") { p ->
        rows(s.clients.map { obj("id" to it.id, "first_name" to it.firstName, "last_name" to it.lastName, "contact_number" to it.contact) }, p)
    }
    on("register_location.php") { p ->
        if (p["location_name"].isEmpty()) fail("Enter the location name.")
        val l = Location(s.nextId("location"), p["location_name"]).also { s.locations += it }
        msg("Location ${l.name} registered (id ${l.id}).", "id" to l.id)
    }
    on("update_location.php") { p ->
        val l = s.location(p.int("location_id")) ?: fail("Unknown location.")
        l.name = p.or("location_name", l.name)
        l.county = p.or("county", l.county)
        msg("Location ${l.name} updated.")
    }
    on("get_locations.php") { p -> rows(s.locations.map { obj("id" to it.id, "location" to it.name, "county" to it.county) }, p) }
    on("register_branch.php") { p ->
        if (p["name"].isEmpty()) fail("Enter the branch name.")
        val lat = p.num("latitude") ?: fail("Enter the branch latitude and longitude.")
        val lng = p.num("longitude") ?: fail("Enter the branch latitude and longitude.")
        val b = Branch(s.nextId("branch"), p["name"], lat, lng).also { s.branches += it }
        msg("Branch ${b.name} registered (id ${b.id}).", "id" to b.id)
    }
    on("update_branch.php") { p ->
        val b = s.branches.find { it.id == p.int("branch_id") } ?: fail("Unknown branch.")
        b.name = p.or("name", b.name)
        b.lat = p.num("latitude") ?: b.lat
        b.lng = p.num("longitude") ?: b.lng
        msg("Branch ${b.name} updated.")
    }
    on("get_branches.php") { p ->
        rows(s.branches.map { obj("id" to it.id, "name" to it.name, "latitude" to it.lat, "longitude" to it.lng) }, p)
    }
    on("get_shop_types.php") { p -> rows(s.shopTypes.map { obj("id" to it.id, "type" to it.type) }, p) }

    on("register_shop.php") { p ->
        val c = s.client(p.int("client_id")) ?: fail("Pick the shop's client.")
        val l = s.location(p.int("location_id")) ?: fail("Pick the shop's location.")
        val t = s.shopTypes.find { it.id == p.int("shop_type_id") } ?: fail("Pick the shop type.")
        if (p["shop_name"].isEmpty()) fail("Enter the shop name.")
        val code = p["shop_code"].uppercase().ifEmpty { s.nextShopCode() }
        if (s.shopByCode(code) != null) fail("Shop code $code is already used.")
        val sh = Shop(s.nextId("shop"), c.id, l.id, t.id, p["shop_name"], code, p["tank_capacity"], p["order_frequency"],
            p.or("last_order_date", today()), p.num("latitude"), p.num("longitude"))
        s.shops += sh
        msg("Shop ${sh.name} registered with code $code.", "shop" to shopRow(s, sh))
    }
    on("update_shop.php") { p ->
        val sh = s.shop(p.int("shop_id")) ?: fail("Unknown shop.")
        val code = p.or("shop_code", sh.code).uppercase()
        if (s.shopByCode(code).let { it != null && it.id != sh.id }) fail("Shop code $code is already used.")
        sh.name = p.or("shop_name", sh.name)
        sh.tankCapacity = p.or("tank_capacity", sh.tankCapacity)
        sh.orderFrequency = p.or("order_frequency", sh.orderFrequency)
        sh.code = code
        msg("Shop ${sh.name} updated.")
    }
    on("get_next_shop_code.php") { ok("shop_code" to s.nextShopCode()) }
    on("get_shops.php") { p -> rows(s.shops.map { shopRow(s, it) }, p) }
    on("get_shops_near.php") { p ->
        val lat = p.num("latitude")
        val lng = p.num("longitude")
        val own = s.shops.filter { it.clientId == p.int("client_id") }.ifEmpty { s.shops }
        val withKm = own.map { sh ->
            sh to if (lat != null && lng != null && sh.lat != null && sh.lng != null) km(lat, lng, sh.lat, sh.lng) else null
        }.sortedBy { it.second ?: Double.MAX_VALUE }
        val limit = p.int("limit").takeIf { it > 0 } ?: withKm.size
        rows(withKm.take(limit).map { (sh, d) ->
            obj("id" to sh.id, "name" to sh.name, "location_name" to s.location(sh.locationId)?.name, "km" to d?.let { round1(it) })
        }, p)
    }
    on("update_unit_price.php") { p ->
        val sh = s.shop(p.int("shop")) ?: fail("Pick a shop.")
        val price = p.num("unit_price")?.takeIf { it > 0 } ?: fail("Enter a unit price above 0.")
        sh.unitPrice = price
        msg("Unit price for ${sh.name} set to KES ${num(price)} per L.")
    }
    on("get_unit_price.php") { p ->
        val sh = s.shop(p.int("shop_id")) ?: fail("Unknown shop.")
        ok("shop_id" to sh.id, "unit_price" to sh.unitPrice)
    }

    on("register_truck.php") { p ->
        if (p["truck_name"].isEmpty()) fail("Enter the registration number.")
        val t = Truck(s.nextId("truck"), p["truck_name"].uppercase()).also { s.trucks += it }
        msg("Truck ${t.reg} registered (id ${t.id}).", "id" to t.id)
    }
    on("update_truck.php") { p ->
        val t = s.truck(p.int("truck_id")) ?: fail("Unknown truck.")
        t.reg = p.or("truck_name", t.reg).uppercase()
        msg("Truck ${t.reg} updated.")
    }
    on("get_trucks.php") { p ->
        ok("trucks" to page(s.trucks.map { obj("id" to it.id, "reg_number" to it.reg, "last_meter_close" to it.lastMeterClose) }, p))
    }
    on("register_tank.php") { p ->
        if (p["name"].isEmpty() && p["code"].isEmpty()) fail("Enter the tank code or name.")
        val t = Tank(s.nextId("tank"), p["code"], p["name"], p["capacity"], p["height"], p["type"]).also { s.tanks += it }
        msg("Tank ${t.code.ifEmpty { t.name }} registered (id ${t.id}).", "id" to t.id)
    }
    on("update_tank.php") { p ->
        val t = s.tanks.find { it.id == p.int("tank_id") } ?: fail("Unknown tank.")
        t.code = p.or("code", t.code); t.name = p.or("name", t.name); t.capacity = p.or("capacity", t.capacity)
        t.height = p.or("height", t.height); t.type = p.or("type", t.type)
        msg("Tank ${t.code.ifEmpty { t.name }} updated.")
    }
    on("record_truck_expense.php") { p ->
        val t = s.truck(p.int("truck_id")) ?: fail("Pick a truck.")
        val category = p["category"].lowercase()
        if (category !in setOf("fuel", "maintenance", "other")) fail("Category must be fuel, maintenance or other.")
        val amount = p.num("amount")?.takeIf { it > 0 } ?: fail("Enter an amount above 0.")
        s.expenses += Expense(s.nextId("expense"), t.id, category, p.or("date", today()), p["description"], amount, p["created_by"])
        msg("Expense of KES ${num(amount)} recorded for ${t.reg}.")
    }
    on("get_truck_costs.php") { p ->
        val from = p["sdate"]
        val to = p["edate"]
        val inRange = { d: String -> (from.isEmpty() || d >= from) && (to.isEmpty() || d <= to) }
        val keys = listOf("litres_delivered", "deliveries_count", "revenue_kes", "fuel_kes", "maintenance_kes", "other_kes", "total_expense_kes", "net_kes")
        val lines = s.trucks.filter { p.int("truck") == 0 || it.id == p.int("truck") }.mapNotNull { t ->
            val ds = s.deliveries.filter { it.truckId == t.id && it.status == "approved" && inRange(it.date) }
            val es = s.expenses.filter { it.truckId == t.id && inRange(it.date) }
            if (ds.isEmpty() && es.isEmpty()) return@mapNotNull null
            val cost = { c: String -> es.filter { it.category == c }.sumOf { it.amount } }
            val revenue = ds.sumOf { it.amount }
            t.reg to listOf(ds.sumOf { it.litres }, ds.size.toDouble(), revenue, cost("fuel"), cost("maintenance"), cost("other"),
                es.sumOf { it.amount }, revenue - es.sumOf { it.amount })
        }
        val data = lines.map { (reg, v) -> obj("reg_number" to reg, *keys.zip(v).toTypedArray()) }
        val totals = if (lines.isEmpty()) obj() else obj(*keys.mapIndexed { i, k -> k to lines.sumOf { it.second[i] } }.toTypedArray())
        ok("data" to page(data, p), "totals" to totals)
    }
}

internal fun shopRow(s: Store, sh: Shop) = s.recentDeliveries(sh.id).let { recent ->
    obj("id" to sh.id, "name" to sh.name, "client" to sh.clientId, "client_id" to sh.clientId,
        "client_name" to s.client(sh.clientId)?.name, "location_name" to s.location(sh.locationId)?.name, "code" to sh.code,
        "unit_price" to sh.unitPrice, "shop_type" to s.shopTypes.find { it.id == sh.typeId }?.type,
        "lifecycle" to if (recent <= 1) "dormant" else "active", "dormant" to if (recent <= 1) 1 else 0, "orders_last_30_days" to recent)
}
