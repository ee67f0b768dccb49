/*
 * Provides the client-side screens: ordering from nearby shops, listing and deleting the client's
 * own orders, an M-Pesa STK payment form, feedback, and an in-app document viewer. Shared state
 * lives on gate: route and tab pick the screen, output holds the last message, busy disables
 * buttons, and clientLat, clientLng and pageUrl drive reloads. Form values sit in remembered
 * MutableState holders that are passed to action objects, which read and write them when a button
 * or row is tapped. Each Page gets a back lambda that sets gate.route, and on the client screens
 * it also clears gate.output. renderPdf does blocking network and file I/O, so DocScreen calls it
 * through loadDocPages inside a coroutine.
 */
package ke.co.puresafe.android

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** A new order: pick a nearby shop (or type its name), the litres and the delivery date. */
@Composable
fun OrderScreen(gate: Gate) {
    // Form values are keyed by field name. Only delivery_date starts filled, with today's date in
    // API form. The other keys are absent until they are set, and the reads below use orEmpty so
    // an absent key shows as an empty field.
    val fields = remember { mutableStateMapOf("delivery_date" to todayApiDate()) }
    // An empty string means no shop row is picked. Each row's id string is compared with this
    // value to mark that row as selected.
    val selectedShopId = remember { mutableStateOf("") }
    // Null means the fetch has not finished, and an empty list means it returned no rows. The when
    // below shows a different text for each case.
    var shops by remember { mutableStateOf<List<JSONObject>?>(null) }
    // The effect is keyed on the client's coordinates, so each new position written by
    // reportUserLocation restarts the fetch on the IO dispatcher. shops is not reset to null, so
    // the old list stays on screen until the new one arrives.
    LaunchedEffect(gate.clientLat, gate.clientLng) { shops = withContext(Dispatchers.IO) { rowsFrom(fetchNearbyShops(gate)) } }
    Page("New order", { gate.route = "app"; gate.output = "" }) {
        Text("Nearby shops", color = blue, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        when {
            shops == null -> Text("Loading…", color = muted)
            // Null was handled on the line above, so this branch only sees a loaded list with no
            // rows.
            shops.orEmpty().isEmpty() -> Text("No shops found near you. Type the shop name below.", color = muted, fontSize = 13.sp)
        }
        shops.orEmpty().forEach { row ->
            val id = row.opt("id").toString()
            // A missing km gives null, and a JSON null prints as "null", so both are dropped. For
            // example, 2.4 becomes "2.4 km".
            val km = row.opt("km")?.toString()?.takeIf { it.isNotBlank() && it != "null" }?.let { "$it km" }
            // The label joins name, location_name (dropped when blank) and km with " · ". For
            // example: "Shop A · Kalimoni · 2.4 km". The row shows as selected when its id equals
            // selectedShopId.
            PickRow(listOfNotNull(row.optString("name"), row.optString("location_name").ifBlank { null }, km).joinToString(" · "), selectedShopId.value == id, ShopSelectAction(id, fields, row, selectedShopId))
        }
        Field("Shop name", fields["shop_name"].orEmpty(), ShopNameSetter(fields))
        Field("Location", fields["location"].orEmpty(), FieldSetter(fields, "location"))
        // Litres are kept as text like every other entry in fields.
        Field("Litres", fields["litres"].orEmpty(), FieldSetter(fields, "litres"), number = true)
        AppDateField("Delivery date", fields["delivery_date"].orEmpty(), DeliveryDateSetter(fields))
        // The button is disabled while gate.busy is set. The action receives the whole fields map
        // plus the picked shop id.
        AppButton("Place order", !gate.busy, OrderScreenSubmitAction(fields, gate, selectedShopId))
        LinkRow("My orders") { gate.route = "client_orders"; gate.output = "" }
        Result(gate.output)
    }
}

/** The client's orders, newest as the server sends them, each with Delete. */
@Composable
fun ClientOrdersScreen(gate: Gate) {
    // Keyed on Unit, so the records load once each time the screen enters composition. The list
    // below is parsed again from gate.ordersJson on every recomposition.
    LaunchedEffect(Unit) { gate.loadClientRecords() }
    Page("My orders", { gate.route = "app"; gate.output = "" }) {
        val orders = rowsFrom(gate.ordersJson)
        if (orders.isEmpty()) Text("No orders yet.", color = muted)
        orders.forEach { row ->
            RecordCard(
                listOf(
                    "Order" to row.opt("id").toString(),
                    "Shop" to row.optString("shop_name"),
                    "Location" to row.optString("location"),
                    "Delivery date" to row.optString("delivery_date"),
                    "Litres" to row.optString("litres"),
                    "Status" to row.optString("status"),
                ),
            ) {
                LinkRow("Delete") {
                    val delete = DeleteOrderAction(row)
                    // The delete call, its message and the reload all run inside the block given
                    // to gate.run. The reload is chained after friendlyApiMessage, so it starts
                    // only once delete() has returned.
                    gate.run { friendlyApiMessage(delete()).also { gate.loadClientRecords() } }
                }
            }
        }
        LinkRow("New order", OrdersRouteAction(gate))
        LinkRow("Transactions", TransactionsRouteAction(gate))
        Result(gate.output)
    }
}

/**
 * These helpers only write or read the value of the state holder they are given.
 */
fun setStkAmount(state: MutableState<String>, value: String) { state.value = value }
fun setStkPhone(state: MutableState<String>, value: String) { state.value = value }
fun setStkBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun setStkPayConfirmed(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun setStkPayFailed(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun setStkPayMessage(state: MutableState<String>, value: String) { state.value = value }
fun stkAmount(state: MutableState<String>): String = state.value
fun stkPhone(state: MutableState<String>): String = state.value

/** Amount and phone for an M-Pesa STK prompt, Pay, and the progress of the payment. */
@Composable
internal fun MpesaPayForm(gate: Gate) {
    // optDouble gives NaN for a missing or non-numeric balance. NaN, zero and negative balances
    // therefore all become null.
    val balance = accountObject(gate.accountJson)?.optDouble("balance")?.takeIf { !it.isNaN() && it > 0 }
    // The amount starts from gate.payAmount, or else the balance rounded to whole shillings, or
    // else empty. For example, 1499.6 becomes "1500". remember has no key, so later changes to
    // payAmount or the account do not refill the field.
    val amount = remember { mutableStateOf(gate.payAmount.ifBlank { balance?.let { String.format(java.util.Locale.US, "%.0f", it) }.orEmpty() }) }
    // The phone starts from gate.shopContact once and is then edited locally.
    val phone = remember { mutableStateOf(gate.shopContact) }
    // busy, confirmed, failed and message are local to this form and are handed to StkPayAction.
    // The button and the message below read them, and gate.busy is not used here.
    val busy = remember { mutableStateOf(false) }
    val confirmed = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    Field("Amount (KES)", amount.value, StkAmountUpdater(gate, amount), number = true)
    Field("M-Pesa phone", phone.value, StkPhoneUpdater(phone), number = true)
    // Pay is enabled only when this form is not busy and both amount and phone are non-blank.
    AppButton(
        "Pay",
        !busy.value && amount.value.isNotBlank() && phone.value.isNotBlank(),
        StkPayAction(gate, confirmed, failed, amount, phone, busy, message),
    )
    // The message shows only when non-blank. Its colour picks failed first, then confirmed, then
    // ink, so a message with both flags set gets the failure colour.
    if (message.value.isNotBlank()) {
        Text(
            message.value,
            color = if (failed.value) Color(0xFFB3261E) else if (confirmed.value) Color(0xFF1B7F3B) else ink,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

/**
 * Wraps MpesaPayForm in a page. There is no Result(gate.output) here, because the form shows its
 * own message.
 */
@Composable
fun PayScreen(gate: Gate) {
    Page("Pay with M-Pesa", { gate.route = "app"; gate.output = "" }) {
        Text("You get a prompt on your phone; enter your M-Pesa PIN there.", color = muted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
        MpesaPayForm(gate)
    }
}

@Composable
fun FeedbackScreen(gate: Gate) {
    // The feedback text is local to the screen, and FeedbackSubmitAction reads it from this state
    // holder.
    val text = remember { mutableStateOf("") }
    Page("Feedback", { gate.route = "app"; gate.output = "" }) {
        Text("Tell us about a delivery, an order or the app.", color = muted, modifier = Modifier.padding(bottom = 8.dp))
        Field("Your feedback", text.value, FeedbackTextUpdater(text), minLines = 5)
        AppButton("Send", !gate.busy, FeedbackSubmitAction(gate, text))
        Result(gate.output)
    }
}

/** Downloads the document at url into file, then renders each page to a bitmap. */
fun renderPdf(file: File, url: String): List<ImageBitmap> {
    // Timeouts are in milliseconds: 20 s to connect and 30 s per read.
    val connection = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 20000; readTimeout = 30000 }
    // Reading responseCode sends the request. Any 4xx or 5xx reply throws before the file is
    // touched, for example "The server answered 404.", and DocScreen shows that message.
    if (connection.responseCode >= 400) throw IOException("The server answered ${connection.responseCode}.")
    // The whole body is copied into file, replacing its contents, and both streams are closed by
    // use.
    connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
    // PdfRenderer reads from a seekable file descriptor, which is why the body is saved to a file
    // first rather than rendered from the stream.
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            return (0 until renderer.pageCount).map { index ->
                renderer.openPage(index).use { page ->
                    val bitmap = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                    // A new ARGB_8888 bitmap is fully transparent. Filling it with white first
                    // gives pages without their own background a white sheet.
                    bitmap.eraseColor(android.graphics.Color.WHITE)
                    // With a null clip and a null transform, the page is scaled to fill the whole
                    // bitmap.
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    // Each page is closed by use after rendering, while its bitmap stays in the
                    // list. The return inside the nested use blocks still closes the renderer and
                    // the descriptor.
                    bitmap.asImageBitmap()
                }
            }
        }
    }
}

/** An admin-site document (gate.pageUrl) shown inside the app; Back returns to the tab it was opened from. */
@Composable
fun DocScreen(gate: Gate) {
    val context = LocalContext.current
    // Both states are remembered with pageUrl as the key, so opening a different document resets
    // them to loading with no error.
    var pages by remember(gate.pageUrl) { mutableStateOf<List<ImageBitmap>?>(null) }
    var error by remember(gate.pageUrl) { mutableStateOf("") }
    // Any Throwable from downloading or rendering is caught and turned into text: its message, or
    // toString when there is no message.
    LaunchedEffect(gate.pageUrl) {
        try {
            pages = loadDocPages(context, gate)
        } catch (e: Throwable) {
            error = e.message ?: e.toString()
        }
    }
    // Back returns to the tab saved in docReturnTab. Unlike the client screens, it leaves
    // gate.output as it is.
    Page("Document", { gate.route = "app"; gate.tab = gate.docReturnTab }) {
        // error is checked first so that a failure is not hidden behind the loading text, since
        // pages stays null after a throw.
        when {
            error.isNotBlank() -> Text("Could not show the document: $error", color = ink)
            pages == null -> Text("Loading…", color = muted)
            pages.orEmpty().isEmpty() -> Text("The document has no pages.", color = muted)
            else -> pages.orEmpty().forEach { Image(it, contentDescription = null, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), contentScale = ContentScale.FillWidth) }
        }
    }
}
