package ke.co.puresafe.android

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import ke.co.puresafe.standin.StandInAdminServer
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Base of the screen tests: a fresh stand-in admin server for every test, MainActivity, and short
 * helpers to sign in, wait for text, click and type. The screen is tall, so nothing needs scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
abstract class AppTest {
    val server = StandInAdminServer()

    @get:Rule(order = 0)
    val serverRule = object : ExternalResource() {
        override fun before() { server.start() }
        override fun after() = server.stop()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    val gate: Gate get() = ViewModelProvider(compose.activity)[Gate::class.java]

    /** A new Gate over the same application, as after a restart of the app. */
    fun restartedGate() = Gate(gate.getApplication())

    // A background load that ends after its test leaves Compose busy for the next test, so each test
    // ends once no app thread runs. The view-model factory keeps the first test's Application, so the
    // gates of later tests share its preferences: every test also ends signed out.
    @After
    fun settle() {
        fun appThreadsDone() = Thread.getAllStackTraces().none { (thread, stack) ->
            thread !== Thread.currentThread() && stack.any { it.className.startsWith("ke.co.puresafe.android.") }
        }
        do {
            compose.waitUntil(10_000) { appThreadsDone() }
            compose.waitForIdle()
            Thread.sleep(50) // a load that this idle launched gets time to start, or to end
        } while (!appThreadsDone())
        compose.waitForIdle()
        SessionStore.clear(gate.getApplication())
        TripLoadStore.clear(gate.getApplication())
    }

    /** Waits until a node shows [text] (work on other threads is not waited for by waitForIdle). */
    fun waitText(text: String, substring: Boolean = false, timeout: Long = 10_000): SemanticsNodeInteraction {
        compose.waitUntil(timeout) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(hasText(text, substring))[0]
    }

    /** Clicks the clickable node showing [text] once it is enabled (a button is disabled while a load runs). */
    fun click(text: String, substring: Boolean = false) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring) and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(text, substring) and hasClickAction() and isEnabled())[0].performClick()
        compose.waitForIdle()
    }

    /** Picks the PickRow showing [text] once it is listed (a field may show the same text). */
    fun pick(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text) and isSelectable()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(text) and isSelectable())[0].performClick()
        compose.waitForIdle()
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, value: String) {
        waitText(label)
        compose.onAllNodes(hasText(label) and hasSetTextAction())[0].performTextReplacement(value)
    }

    /** Taps the page's back arrow. */
    fun back() {
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForIdle()
    }

    /** Waits for gate.busy to clear, i.e. for the last gate.run to finish. */
    fun idle() = compose.waitUntil(10_000) { !gate.busy }

    fun signIn(email: String, password: String) {
        compose.runOnUiThread { gate.signIn(email, password) }
        compose.waitUntil(10_000) { gate.route == "app" }
        compose.waitForIdle()
    }

    fun signInAdmin() = signIn(StandInAdminServer.ADMIN_EMAIL, StandInAdminServer.ADMIN_PASSWORD)

    /** Sets up data through the app's own Api (form post), returning the reply. */
    fun post(path: String, vararg fields: Pair<String, String>): JSONObject = JSONObject(Api.post(path, mapOf(*fields)))

    /** The stand-in's user id for [email]. */
    fun uid(email: String) = synchronized(server.store) { server.store.userByEmail(email)!!.id.toString() }

    /** Creates a staff login through the stand-in's create_user.php; returns (email, password). */
    fun staff(role: String, first: String = "Sam"): Pair<String, String> {
        val email = "$first.$role@puresafe.test".lowercase()
        val reply = post("create_user.php", "first_name" to first, "middle_name" to "", "last_name" to "Otieno", "role" to role, "phone" to "712345678", "email" to email)
        return email to Regex("Password: (\\S+)").find(reply.optString("message"))!!.groupValues[1]
    }
}
