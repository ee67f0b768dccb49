package ke.co.puresafe.android

// Dates and driver only, so the Reports panels open these reports straight away with their own period and driver.
private val DRIVER_REPORT_FIELDS = listOf("sdate", "edate", "driver_id")

/**
 * The staff jobs catalogue. The group is the Services section a job is listed under, and it decides
 * which roles may use the job (staffJobAllowed). Methods: get, getq, pdf, post, ops (mobile_ops.php with
 * the path as its action), json, sales, verify, accountreports, and route for the jobs that open a
 * screen of their own (openStaffJob).
 */
val jobs: List<Job> = listOf(
    Job("Staff users", "Users", "get_system_users.php", "get"),
    Job("Create staff user", "Users", "create_user.php", "post", listOf("first_name", "middle_name", "last_name", "role", "phone", "email")),
    Job("Update staff user", "Users", "update_user.php", "post", listOf("user_id", "first_name", "middle_name", "last_name", "role", "status", "phone", "email")),
    Job("Block staff user", "Users", "block_user.php", "post", listOf("userID")),
    Job("Reset staff password", "Users", "reset_password", "ops", listOf("userID")),
    Job("Clients", "Accounts", "get_clients.php", "get"),
    Job("Register client", "Accounts", "register_client.php", "post", listOf("first_name", "last_name", "contact")),
    Job("Update client", "Accounts", "update_client.php", "json", listOf("client_id", "first_name", "last_name", "contact")),
    Job("Update shop", "Accounts", "update_shop.php", "post", listOf("shop_id", "shop_name", "tank_capacity", "order_frequency", "shop_code")),
    Job("Update location", "Accounts", "update_location.php", "post", listOf("location_id", "location_name", "county")),
    Job("Update truck", "Accounts", "update_truck.php", "post", listOf("truck_id", "truck_name")),
    Job("Update tank", "Accounts", "update_tank.php", "post", listOf("tank_id", "code", "name", "capacity", "height", "type")),
    Job("Client signup code", "Accounts", "get_client_signup_code.php", "post", listOf("client_id")),
    Job("Verify signup code", "Accounts", "verify_code.php", "post", listOf("userID", "code")),
    Job("Account reports", "Accounts", "accountreports", "accountreports"),
    Job("Accounts dashboard", "Payments", "get_accounts_dashboard_data.php", "get"),
    Job("Finance requests", "Payments", "get_finance_requests.php", "route"),
    Job("Assign payment", "Payments", "assign_payment.php", "route"),
    Job("Set bulk price", "Payments", "update_unit_price.php", "route"),
    Job("Unmatched Paybill", "Payments", "get_payment_queue.php", "route"),
    Job("M-Pesa statement", "Payments", "get_mpesa_statements.php", "route"),
    Job("Verify statements", "Payments", "verify_statements.php", "verify", listOf("portal")),
    Job("Sales by place", "Payments", "get_sales_by_place.php", "sales"),
    Job("Record truck expense", "Payments", "record_truck_expense.php", "post", listOf("truck_id", "category", "date", "description", "amount")),
    Job("Record delivery", "Logistics", "record_delivery.php", "route"),
    Job("Edit requests", "Logistics", "get_finance_requests.php", "route"),
    Job("Truck cost summary", "Logistics", "get_truck_costs.php", "getq", listOf("sdate", "edate", "truck")),
    Job("Truck cost report", "Logistics", "reports/pdf/truck-cost-report.php", "pdf", listOf("sdate", "edate", "truck")),
    Job("Deliveries", "Records", "get_deliveries.php", "get"),
    Job("Orders", "Records", "get_orders.php", "get"),
    Job("Order invoice", "Records", "reports/pdf/order-invoice.php", "pdf", listOf("id", "client")),
    Job("Trip history", "Reports", "reports/pdf/trip-history.php", "pdf", DRIVER_REPORT_FIELDS),
    Job("Delivery history", "Reports", "reports/pdf/delivery-history.php", "pdf", DRIVER_REPORT_FIELDS),
    Job("Trip duration", "Reports", "reports/pdf/trip-duration.php", "pdf", DRIVER_REPORT_FIELDS),
    Job("Delivery times", "Reports", "reports/pdf/delivery-times.php", "pdf", DRIVER_REPORT_FIELDS),
    Job("Litres delivered", "Reports", "reports/pdf/litres-delivered.php", "pdf", DRIVER_REPORT_FIELDS),
    Job("Driver trips", "Reports", "reports/pdf/driver-trips.php", "pdf", listOf("sdate", "edate")),
)

/** Driver-scoped PDFs: office staff pick the driver, field drivers report on themselves. */
val driverReportJobTitles: Set<String> = setOf("Trip history", "Delivery history", "Trip duration", "Delivery times", "Litres delivered")

/** Fleet PDFs on dates alone that never need a driver; a field driver's opens with the driver's own id (openDriverPeriodReport). */
val driverFleetReportJobTitles: Set<String> = setOf("Driver trips")

/** Roles that may use each group's jobs; admin may use them all. */
private val staffJobRoles: Map<String, Set<String>> = mapOf(
    "Users" to setOf("hr"),
    "Accounts" to setOf("accountant"),
    "Payments" to setOf("accountant"),
    "Logistics" to setOf("accountant", "logistics"),
    "Records" to setOf("accountant", "logistics", "driver"),
    "Reports" to setOf("accountant", "logistics", "hr", "driver"),
)

fun staffJobAllowed(role: String, job: Job): Boolean {
    val resolved = staffResolveRole(role)
    return resolved == "admin" || resolved in staffJobRoles[job.group].orEmpty()
}

/** The AppHome tab to go back to: the one the screen was opened from, else the job's own tab. */
fun staffAppBackTab(gate: Gate, job: Job? = gate.job): String =
    gate.tab.ifBlank { if (job?.group == "Reports") "Reports" else "Services" }

/** Opens the staff job with the given title, if one exists. */
fun openJobTitle(gate: Gate, title: String) {
    jobs.firstOrNull { it.title == title }?.let { openStaffJob(gate, it) }
}

fun driverReportJobs(gate: Gate): List<Job> =
    jobs.filter { (it.title in driverReportJobTitles || it.title in driverFleetReportJobTitles) && staffJobAllowed(gate.role, it) }

/** The office Reports panel: the report PDFs (not invoices) and Account reports. */
fun officeDriverReportJobs(gate: Gate): List<Job> =
    jobs.filter { ((it.method == "pdf" && it.title != "Order invoice") || it.method == "accountreports") && staffJobAllowed(gate.role, it) }

fun driverDeliveryRecordJobs(gate: Gate): List<Job> =
    jobs.filter { it.group == "Records" && staffJobAllowed(gate.role, it) }

fun recordTruckExpenseJob(): Job? = jobs.firstOrNull { it.title == "Record truck expense" }
