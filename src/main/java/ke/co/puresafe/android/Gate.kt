package ke.co.puresafe.android

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import org.json.JSONObject

/** Holds the logged-in role + the job currently being worked on. */
class Gate(app: Application) : AndroidViewModel(app) {
    var route by mutableStateOf("login")
    var role  by mutableStateOf("")
    var userId by mutableStateOf("")
    /** The account id typed at sign-in. */
    var loginUserId by mutableStateOf("")
    var email by mutableStateOf("")
    var job by mutableStateOf<Job?>(null)
    var output by mutableStateOf("")
    var busy by mutableStateOf(false)
    var tab by mutableStateOf("Home")   // bottom-bar section
    var section by mutableStateOf("Accounts")  // in-page segment for the current tab
    var pageUrl by mutableStateOf("")  // an admin-site document rendered inside the app
    var accountJson by mutableStateOf("")   // live app_account.php result
    var routineJson by mutableStateOf("")   // live day_routine.php result
    var payAmount by mutableStateOf("")     // amount to pay in the Payments tab
    var payNote by mutableStateOf("")       // client-facing status note
    var payOpen by mutableStateOf(false)    // Payments tab expanded into the in-app M-Pesa dialog
    var authMode by mutableStateOf("login")
    var authSide by mutableStateOf("customer")
    var deliveriesJson by mutableStateOf("")
    var ordersJson by mutableStateOf("")
    var shopName by mutableStateOf("")     // from the first deliveriesJson row
    var shopLocation by mutableStateOf("") // from the first deliveriesJson row
    var shopContact by mutableStateOf("")  // from get_client_signup_code.php phone
    var clientList by mutableStateOf("")
    var jobSeed by mutableStateOf("")
    var nearestBranchName by mutableStateOf("")
    var nearestBranchKm by mutableStateOf("")
    var clientLat by mutableStateOf("")
    var clientLng by mutableStateOf("")
    var driverBoardJson by mutableStateOf("")
    var reportSdate by mutableStateOf("")
    var reportEdate by mutableStateOf("")
    /** Tab to return to when leaving a [pageUrl] in-app page; remembered by [openDoc] at open time. */
    var docReturnTab by mutableStateOf("Home")

    /**
     * Opens an admin-site document inside the app, remembering which tab the user was on first
     * so they can be sent back there.
     */
    fun openDoc(url: String) {
        // The tab must be saved before route changes, so leaving the page returns to where the
        // user was.
        docReturnTab = tab
        pageUrl = url
        route = "doc"
    }

    init {
        // Restore a saved session; a signed-in client gets their records refreshed right away.
        if (SessionStore.restore(this, getApplication()) && role == "client" && userId.isNotBlank()) {
            loadAccount()
            loadClientRecords()
        }
    }

    /** Persist the current session (call after every successful auth). */
    fun persistSession() {
        SessionStore.save(getApplication(), this)
    }

    /** Fully sign out: clear the session and return to the login screen. */
    fun signOut() {
        SessionStore.clear(getApplication())
        TripLoadStore.clear(getApplication())   // a stale mid-trip stage must not leak to the next login
        route = "login"
        authSide = "customer"; authMode = "login"
        output = ""
        tab = "Home"
        email = ""; role = ""; userId = ""; loginUserId = ""; clientList = ""
        deliveriesJson = ""; ordersJson = ""; accountJson = ""
        driverBoardJson = ""; reportSdate = ""; reportEdate = ""
        job = null
    }

    /**
     * Sign in with email and password. On success the role, the client id (userId) and the account
     * id (loginUserId) are kept, the session is saved and the app opens on Home; on failure the
     * server's message is shown and nothing is stored.
     */
    fun signIn(email: String, password: String) {
        busy = true; output = "Signing in…"
        Thread {
            val raw = try { Api.post("login.php", mapOf("email" to email.trim(), "password" to password)) }
                      catch (e: Exception) { e.message ?: "Could not reach the admin API." }
            val r = try { JSONObject(raw.trim()) } catch (e: Throwable) { null }
            Handler(Looper.getMainLooper()).post {
                busy = false
                if (r == null || r.optString("status") != "success") {
                    output = friendlyApiMessage(raw)
                    return@post
                }
                this.email = r.optString("email").ifBlank { email.trim() }
                role = staffResolveRole(r.optString("role"))
                userId = r.optString("client_id")
                loginUserId = r.optString("user_id")
                ensureReportDatesInitialized(this)
                authSide = if (role == "client") "customer" else "staff"
                authMode = "login"
                output = ""
                tab = "Home"
                route = "app"
                persistSession()
                if (role == "client" && userId.isNotBlank()) {
                    loadAccount()
                    loadClientRecords()
                }
            }
        }.start()
    }

    /** Load the signed-in client's live account snapshot off the main thread. */
    fun loadAccount() {
        // The id is read on the calling thread, so the request uses the account signed in at call
        // time; a reply that comes after signOut or a change of account is dropped.
        val uid = userId
        Thread {
            val body = try { Api.post("app_account.php", mapOf("user_id" to uid)) }
                       catch (e: Exception) { e.message ?: "Could not reach the admin API." }
            // Compose state is written back on the main thread. On failure accountJson holds the
            // error text, not JSON.
            Handler(Looper.getMainLooper()).post { if (userId == uid) accountJson = body }
        }.start()
    }

    /**
     * Live read-only data for the signed-in client: their own deliveries + their own orders,
     * plus their contact phone from the signup record.
     */
    fun loadClientRecords() {
        val uid = userId
        if (uid.isBlank()) return  // nothing to load without an account id
        Thread {
            // A failed fetch becomes "", so the related fields come out empty rather than keeping
            // old data.
            val delRaw = try { Api.get("get_client_logistics_data.php?userID=$uid&page=1&size=30") }
                         catch (e: Exception) { "" }
            val ordRaw = try { Api.get("get_client_orders.php?userID=$uid&page=1&size=30") }
                         catch (e: Exception) { "" }
            val signupCodeRaw = try { Api.post("get_client_signup_code.php", mapOf("client_id" to uid)) }
                                catch (e: Exception) { "" }
            // Shop name and location come only from the first delivery row. With no rows both end
            // up "".
            val first = rowsFrom(delRaw).firstOrNull()
            // An empty or non-JSON body throws here. That yields null and then an empty
            // shopContact.
            val contactPhone = try { JSONObject(signupCodeRaw).optString("phone") }
                               catch (e: Throwable) { null }
            Handler(Looper.getMainLooper()).post {
                if (userId != uid) return@post  // signed out or another account meanwhile
                deliveriesJson = delRaw
                ordersJson = ordRaw
                shopName = first?.optString("shop_name")?.trim().orEmpty()
                shopLocation = first?.optString("location_name")?.trim().orEmpty()
                shopContact = contactPhone.orEmpty().trim()
            }
        }.start()
    }

    /**
     * Push one M-Pesa STK prompt for [payAmount] to [phone], then poll the result and, on
     * success, re-read the live account — entirely in-app.
     * Status updates flow to the UI through [onUpdate]; the caller closes the dialog.
     */
    fun payWithMpesa(phone: String, onBusy: (Boolean) -> Unit, onUpdate: (msg: String, success: Boolean, busy: Boolean) -> Unit) {
        onBusy(true)
        onUpdate("Sending M-Pesa prompt\u2026", false, false)
        Thread {
            try {
                val raw = Api.postRaw("prompt_payment.php", mapOf(
                    "phone_number" to phone, "amount" to payAmount, "userID" to userId))
                // The body is trimmed before parsing. Anything unparseable, or any status other
                // than "success", is reported through friendlyApiMessage(raw).
                val r = try { JSONObject(raw.trim()) } catch (e: Throwable) { null }
                if (r == null || r.optString("status") != "success") {
                    Handler(Looper.getMainLooper()).post {
                        // The third onUpdate argument is true only for failure outcomes. The
                        // prompt, waiting, confirmed and timed-out updates all pass false.
                        onUpdate(friendlyApiMessage(raw), false, true); onBusy(false)
                    }
                    return@Thread
                }
                val checkoutId = r.optString("checkout_request_id")
                Handler(Looper.getMainLooper()).post { onUpdate("Enter your M-Pesa PIN on your phone.", false, false) }
                // 20 polls with a 4000 ms sleep before each give about 80 s in total. The first
                // check happens 4 s after the prompt, and attempt + 1 shows as 1/20 to 20/20.
                repeat(20) { attempt ->     // up to ~80 s
                    Thread.sleep(4000)
                    // An exception from this call ends polling at once through the outer catch.
                    val sRaw = Api.postRaw("check_stk_status.php", mapOf(
                        "checkout_request_id" to checkoutId, "user_id" to userId))
                    val s = try { JSONObject(sRaw.trim()) } catch (e: Throwable) { null }
                    // An unreadable status reply still uses up one of the 20 attempts.
                    if (s == null) {
                        Handler(Looper.getMainLooper()).post { onUpdate("Checking payment\u2026 (${attempt + 1}/20)", false, false) }
                        return@repeat
                    }
                    when (s.optString("status")) {
                        "success" -> {
                            // Settled: show success and refresh the account.
                            Handler(Looper.getMainLooper()).post {
                                onUpdate("Payment Confirmed", true, false)
                                loadAccount()
                                onBusy(false)
                            }
                            // Returning from the thread stops any remaining polls.
                            return@Thread
                        }
                        "error" -> {
                            Handler(Looper.getMainLooper()).post {
                                onUpdate(s.optString("message", "Payment was not completed."), false, true)
                                onBusy(false)
                            }
                            return@Thread
                        }
                        else -> Handler(Looper.getMainLooper()).post {
                            onUpdate(s.optString("message").ifBlank {
                                "Waiting for M-Pesa confirmation\u2026 (${attempt + 1}/20)"
                            }, false, false)
                        }
                    }
                }
                // This is reached only after all 20 polls are pending or unreadable. It is not
                // reported as a failure.
                Handler(Looper.getMainLooper()).post {
                    onUpdate("Payment not confirmed yet. Close this dialog and tap Refresh on Payments.", false, false)
                    onBusy(false)
                }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    onUpdate(e.message ?: "Could not reach the server.", false, true); onBusy(false)
                }
            }
        }.start()
    }

    /** Load the day routine off the main thread. */
    fun loadRoutine() {
        Thread {
            val body = try { Api.get("day_routine.php") }
                       catch (e: Exception) { e.message ?: "Could not reach the admin API." }
            // Like accountJson, routineJson may hold error text instead of JSON.
            Handler(Looper.getMainLooper()).post { routineJson = body }
        }.start()
    }

    /** Run a network call off the main thread and show the result. */
    fun run(block: () -> String) {
        // If run is called again before an earlier call finishes, each result overwrites output as
        // it arrives. The first one to finish clears busy.
        busy = true; output = "Loading…"
        Thread {
            val res = try { block() } catch (e: Exception) { e.message ?: "Could not reach the admin API." }
            Handler(Looper.getMainLooper()).post { output = res; busy = false }
        }.start()
    }
}

// Setter forms used by the action classes.
fun Gate.setOutput(value: String) { output = value }
fun Gate.setUserId(value: String) { userId = value }
fun Gate.setPayAmount(value: String) { payAmount = value }
fun Gate.setPayOpen(value: Boolean) { payOpen = value }
fun Gate.setRoutineJson(value: String) { routineJson = value }
