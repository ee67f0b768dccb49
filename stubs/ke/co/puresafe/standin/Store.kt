// Stand-in for the company's admin server, used by the tests and the start example: its in-memory store.
package ke.co.puresafe.standin

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

data class User(
    val id: Int, var email: String, var password: String, var role: String, var firstName: String,
    var middleName: String = "", var lastName: String = "", var phone: String = "", var status: String = "1",
    var clientId: Int = 0, var lat: Double? = null, var lng: Double? = null, var locationAt: String = "",
) { val name get() = "$firstName $lastName".trim() }

data class Client(val id: Int, var firstName: String, var lastName: String, var contact: String) {
    val name get() = "$firstName $lastName".trim()
}

data class SignupCode(val clientId: Int, val code: String, var usedBy: Int = 0)
data class Location(val id: Int, var name: String, var county: String = "")
data class ShopType(val id: Int, val type: String)
data class Branch(val id: Int, var name: String, var lat: Double, var lng: Double)

data class Shop(
    val id: Int, val clientId: Int, val locationId: Int, val typeId: Int, var name: String, var code: String,
    var tankCapacity: String, var orderFrequency: String, var lastOrderDate: String,
    val lat: Double?, val lng: Double?, var unitPrice: Double = 0.0,
)

data class Truck(val id: Int, var reg: String, var lastMeterClose: Double = 0.0)
data class Tank(val id: Int, var code: String, var name: String, var capacity: String, var height: String, var type: String)

data class Order(
    val id: Int, val clientId: Int, val shopId: Int, val shopName: String, val location: String,
    val deliveryDate: String, val litres: Double, val lat: Double?, val lng: Double?,
    var status: String = "pending", val createdAt: String = now(),
)

/** A load handed to a driver on a truck; consumed once a trip starts with it (tripId set). */
data class Load(val id: Int, val driverId: Int, val truckId: Int, val litres: Double, var tripId: Int = 0)

data class Trip(
    val id: Int, val driverId: Int, val truckId: Int, val number: Int, val loadLitres: Double,
    val startedAt: String = now(), var endedAt: String = "",
)

/** shopId 0 = truck cleaning (no client, no bill). status: pending | approved | denied. */
data class Delivery(
    val id: Int, val truckId: Int, val shopId: Int, val clientId: Int, val date: String, val deliveredAt: String,
    var litres: Double, var billedQty: Double = 0.0, var unitPrice: Double = 0.0, var status: String = "pending",
    val tripId: Int = 0, val driverId: Int = 0, val orderId: Int = 0, val meterOpen: Double = 0.0,
    val meterClose: Double = 0.0, var reviewNote: String = "", var reviewerId: Int = 0,
) { val amount get() = billedQty * unitPrice }

/** A Paybill receipt (source "paybill") or a settled STK checkout (source "stk"); matched once it has a shop or client. */
data class Payment(
    val id: Int, val transId: String, val amount: Double, val billRef: String, val msisdn: String, val date: String,
    var shopId: Int = 0, var clientId: Int = 0, var assignedBy: String = "", val source: String = "paybill",
) { val matched get() = shopId != 0 || clientId != 0 }

data class StkCheckout(val id: String, val clientId: Int, val phone: String, val amount: Double, var paid: Boolean = false)

/** A delivery litres correction waiting for finance. status: pending | approved | declined. */
data class FinanceRequest(
    val id: Int, val requestor: String, val request: String, val entry: String,
    val deliveryId: Int, val litres: Double, var status: String = "pending",
)

data class Expense(
    val id: Int, val truckId: Int, val category: String, val date: String, val description: String,
    val amount: Double, val createdBy: String,
)

data class Feedback(val id: Int, val userId: String, val text: String, val createdAt: String = now())

class Store {
    val users = mutableListOf<User>()
    val clients = mutableListOf<Client>()
    val signupCodes = mutableListOf<SignupCode>()
    val locations = mutableListOf<Location>()
    val shopTypes = mutableListOf(ShopType(1, "Bulk client"), ShopType(2, "Refill station"), ShopType(3, "Franchise"))
    val branches = mutableListOf<Branch>()
    val shops = mutableListOf<Shop>()
    val trucks = mutableListOf<Truck>()
    val tanks = mutableListOf<Tank>()
    val orders = mutableListOf<Order>()
    val loads = mutableListOf<Load>()
    val trips = mutableListOf<Trip>()
    val deliveries = mutableListOf<Delivery>()
    val payments = mutableListOf<Payment>()
    val checkouts = mutableListOf<StkCheckout>()
    val financeRequests = mutableListOf<FinanceRequest>()
    val expenses = mutableListOf<Expense>()
    val feedback = mutableListOf<Feedback>()
    private val seq = HashMap<String, Int>()

    init {
        users += User(nextId("user"), StandInAdminServer.ADMIN_EMAIL, StandInAdminServer.ADMIN_PASSWORD, "admin", "Office", lastName = "Admin")
    }

    fun nextId(kind: String): Int = (seq[kind] ?: 0).plus(1).also { seq[kind] = it }

    fun user(id: Int) = users.find { it.id == id }
    fun userByEmail(email: String) = users.find { it.email.equals(email.trim(), true) }
    fun client(id: Int) = clients.find { it.id == id }
    fun location(id: Int) = locations.find { it.id == id }
    fun shop(id: Int) = shops.find { it.id == id }
    fun shopByCode(code: String) = shops.find { it.code.equals(code.trim(), true) }
    fun truck(id: Int) = trucks.find { it.id == id }
    fun trip(id: Int) = trips.find { it.id == id }
    fun delivery(id: Int) = deliveries.find { it.id == id }
    fun receipt(transId: String) = payments.find { it.transId.equals(transId.trim(), true) }
    fun openTrip(driverId: Int) = trips.find { it.driverId == driverId && it.endedAt.isEmpty() }

    /** Litres of a trip still on the truck: its load less its deliveries that were not denied. */
    fun remaining(t: Trip) = t.loadLitres - deliveries.filter { it.tripId == t.id && it.status != "denied" }.sumOf { it.litres }

    /** Approved deliveries to the shop in the last 30 days; a shop with at most one is dormant. */
    fun recentDeliveries(shopId: Int): Int {
        val from = LocalDate.now().minusDays(30).toString()
        return deliveries.count { it.shopId == shopId && it.status == "approved" && it.date >= from }
    }

    fun nextShopCode(): String = generateSequence(1) { it + 1 }.map { "PS%04d".format(it) }.first { shopByCode(it) == null }

    fun newSignupCode(): String = generateSequence { random(6) }.first { c -> signupCodes.none { it.code == c } }

    fun newPassword(): String = random(10)

    /** The branch nearest to a point, with its distance in km (1 decimal); (null, null) when there is none. */
    fun nearestBranch(lat: Double, lng: Double): Pair<Branch?, Double?> {
        val b = branches.minByOrNull { km(lat, lng, it.lat, it.lng) } ?: return null to null
        return b to round1(km(lat, lng, b.lat, b.lng))
    }
}

private const val CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
internal fun random(len: Int) = (1..len).map { CHARS.random() }.joinToString("")
internal fun today(): String = LocalDate.now().toString()
internal fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
internal fun round1(d: Double) = Math.round(d * 10) / 10.0
internal fun String.cap() = replaceFirstChar { it.uppercase() }

/** Great-circle distance in km. */
internal fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = Math.toRadians(1.0)
    val a = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(a))
}
