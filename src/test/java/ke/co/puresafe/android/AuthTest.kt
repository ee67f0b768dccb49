/*
 * Drives the sign-in screens end to end through MainActivity against the server that AppTest
 * starts for each test. The tests cover a customer who signs up and then signs in, staff sign-in
 * through the toggle, and a refused password. The last test checks a session that a new Gate
 * restores until sign-out clears it.
 */
package ke.co.puresafe.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class AuthTest : AppTest() {
    @Test
    fun customerSignsUpThenSignsIn() {
        click("New customer? Sign up")
        type("Name", "Ann Wanjiru")
        type("Phone", "712000111")
        type("Email", "ann@puresafe.test")
        type("Password", "secret1")
        click("Sign up")
        // Sign-up alone does not open the app: the success text asks for a sign-in, and the same
        // Email and Password fields are filled again below.
        waitText("Account created. Sign in.")
        assertEquals("client", server.store.users.first { it.email == "ann@puresafe.test" }.role)
        type("Email", "ann@puresafe.test")
        type("Password", "secret1")
        click("Sign in")
        compose.waitUntil(10_000) { gate.route == "app" }
        assertEquals("client", gate.role)
        waitText("New order")
    }

    @Test
    fun staffSignInThroughTheToggle() {
        click("Staff sign in")
        type("Email", "admin@puresafe.co.ke")
        type("Password", "PureSafe2026")
        click("Sign in")
        waitText("Admin")
        assertEquals("admin", gate.role)
        assertEquals("staff", gate.authSide)
        waitText("Services")
    }

    @Test
    fun wrongPasswordShowsTheMessageAndStoresNothing() {
        click("Staff sign in")
        type("Email", "admin@puresafe.co.ke")
        type("Password", "nope")
        click("Sign in")
        waitText("Wrong email or password.")
        // A refused sign-in leaves the route on the staff form with no login user id, and a fresh
        // Gate over the same application restores nothing.
        assertEquals("staff", gate.route)
        assertEquals("", gate.loginUserId)
        assertFalse(SessionStore.restore(restartedGate(), gate.getApplication()))
    }

    @Test
    fun sessionSurvivesARestartAndSignOutClearsIt() {
        signInAdmin()
        // restartedGate reads the stored session, so its route, role and login id must match the
        // live gate's.
        val again = restartedGate()
        assertEquals("app", again.route)
        assertEquals("admin", again.role)
        assertEquals(gate.loginUserId, again.loginUserId)
        click("Sign out")
        assertEquals("login", gate.route)
        assertEquals("login", restartedGate().route)
    }
}
