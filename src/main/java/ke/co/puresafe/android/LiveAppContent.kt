/*
 * Top-level composable that picks the screen for gate.route, and also composes UserLocationSession
 * on every route except the three auth routes.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.Composable

@Composable
fun LiveAppContent(gate: Gate) {
    // The location session is skipped on login, signup and staff, which all render AuthScreen.
    if (gate.route !in setOf("login", "signup", "staff")) {
        UserLocationSession(gate)
    }
    // A route that is not listed here composes no screen at all, since the when has no else
    // branch.
    when (gate.route) {
        "login", "signup", "staff" -> AuthScreen(gate)
        "app" -> AppHome(gate)
        "accounts" -> AccountsRegistrationScreen(gate)
        "transactions" -> ClientTransactionsScreen(gate)
        "mpesa" -> MpesaStatementScreen(gate)
        "order" -> OrderScreen(gate)
        "bulkprice" -> SetBulkPriceScreen(gate)
        "assignpay" -> AssignPaymentScreen(gate)
        "delivery" -> RecordDeliveryScreen(gate)
        "client_orders" -> ClientOrdersScreen(gate)
        "accountreports" -> AccountReportsScreen(gate)
        "pay" -> PayScreen(gate)
        "useraccounts" -> AdminUserAccountsScreen(gate)
        "hrstaff" -> HrStaffScreen(gate)
        "editreq" -> EditRequestsScreen(gate)
        "financereq" -> FinanceRequestsScreen(gate)
        "routine" -> RoutineScreen(gate)
        "feedback" -> FeedbackScreen(gate)
        "mobilestaff" -> MobileStaffJobScreen(gate)
        "doc" -> DocScreen(gate)
        "job" -> JobScreen(gate)
    }
}
