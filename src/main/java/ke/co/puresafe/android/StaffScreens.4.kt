package ke.co.puresafe.android

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun ClientTransactionsScreen(gate: Gate) {
    // Each source loads only while its JSON is still empty, and again when the user changes.
    LaunchedEffect(gate.userId) {
        if (gate.accountJson.isEmpty()) gate.loadAccount()
        if (gate.deliveriesJson.isEmpty()) gate.loadClientRecords()
    }
    val logout = remember(gate) { { gate.route = "client_orders"; gate.output = "" } }
    Page("Transactions", logout) {
        class Txn(val date: String, val title: String, val detail: String, val status: String, val invoiceId: String = "")

        Text("Bills, payments, and deliveries — newest first.", modifier = Modifier.padding(bottom = 12.dp), color = muted)
        val account = accountObject(gate.accountJson)
        val rows = mutableListOf<Txn>()
        account?.optJSONArray("bills")?.let { records ->
            for (index in 0 until records.length()) {
                // A bill without litres turns the middle part into "null L", which is dropped with
                // any blank part, so the detail never shows a bare "null".
                records.optJSONObject(index)?.let { bill: JSONObject ->
                    rows.add(
                        Txn(
                            bill.optString("date"),
                            bill.optString("shop").ifBlank { "Bill" },
                            listOf(bill.optString("date"), "${bill.opt("litres")} L", kes(bill.optDouble("amount"))).filterNot { it.isBlank() || it == "null L" }.joinToString(" · "),
                            bill.optString("status").ifBlank { "Bill" },
                            bill.opt("id")?.toString().orEmpty(),
                        ),
                    )
                }
            }
        }
        account?.optJSONArray("payments")?.let { records ->
            for (index in 0 until records.length()) {
                // Payments carry no invoice id, so they never get an Invoice action.
                records.optJSONObject(index)?.let { payment: JSONObject ->
                    rows.add(
                        Txn(
                            payment.optString("date"),
                            "M-Pesa ${payment.optString("receipt")}",
                            listOf(payment.optString("date"), "account ${payment.optString("account")}", kes(payment.optDouble("amount"))).filter { it.isNotBlank() }.joinToString(" · "),
                            "Paid",
                        ),
                    )
                }
            }
        }
        rowsFrom(gate.deliveriesJson).forEach { delivery ->
            val qty = delivery.opt("billed_qty")?.toString().orEmpty()
            // opt returns JSONObject.NULL for an explicit null, which prints as "null", so that
            // text is treated as no quantity.
            rows.add(Txn(delivery.optString("date"), delivery.optString("shop_name").ifBlank { "Delivery" }, listOf(delivery.optString("date"), if (qty.isNotBlank() && qty != "null") "$qty L" else "").filter { it.isNotBlank() }.joinToString(" · "), "Delivered", delivery.opt("id")?.toString().orEmpty()))
        }
        // Dates are compared as plain strings, so newest-first holds only when every source writes
        // them in one sortable form, such as year-month-day.
        rows.sortByDescending { it.date }
        if (rows.isEmpty()) Text("Nothing yet.", color = ink)
        // Only the 50 newest rows are shown after sorting.
        rows.take(50).forEach { row ->
            val actions = if (row.invoiceId.isBlank()) {
                emptyList()
            } else {
                val action = remember(gate, row) { InvoiceAction(gate, row) }
                listOf("Invoice" to action)
            }
            MoneyRow(row.title, row.detail, row.status, actions = actions)
        }
    }
}
