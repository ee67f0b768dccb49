/*
 * Drives the app UI end to end against the test server: each test signs in as admin, goes through
 * Services to a job group and a job, fills its fields and runs it, then reads server.store inside
 * a synchronized block to check the effect. One job runs an ops action that resets a driver's
 * password; the other posts its fields as JSON to update a client's contact.
 */
package ke.co.puresafe.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** The catalogue's ops and json jobs, opened from Services. */
class JobMethodsTest : AppTest() {
    @Test
    fun opsJobRunsItsActionThroughMobileOps() {
        // staff returns the new account's email and password; the password is kept to show the
        // reset replaced it.
        val (email, password) = staff("driver", "Tom")
        signInAdmin()
        click("Services")
        click("Users")
        click("Reset staff password")
        type("UserID", uid(email))
        click("Run")
        waitText("New password for $email", substring = true)
        assertNotEquals(password, synchronized(server.store) { server.store.userByEmail(email)!!.password })
    }

    @Test
    fun jsonJobPostsItsFieldsAsJson() {
        // The client is registered straight through the server, and its id is read back as text to
        // type into the form.
        val client = post("register_client.php", "first_name" to "Ann", "last_name" to "Otieno", "contact" to "0711").get("id").toString()
        signInAdmin()
        click("Services")
        click("Accounts")
        click("Update client")
        type("Client id", client)
        type("Contact", "0722333444")
        click("Save")
        waitText("Client Ann Otieno updated.")
        assertEquals("0722333444", synchronized(server.store) { server.store.client(client.toInt())!!.contact })
    }
}
