package ke.co.puresafe.android

import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Test

class OfficeRegistryTest : AppTest() {
    @Test
    fun registrationStoresEachRecordAndListsItBack() {
        signInAdmin()
        click("Services")
        click("Registration")
        click("Register client")
        type("First name", "Ann")
        type("Last name", "Wanjiru")
        type("Contact number", "712000111")
        click("Save client")
        // The expected text says id 1, so the test relies on this being the first client in the
        // store; the shop's clientId and the later client update by id 1 both depend on it.
        waitText("Client registered (id 1).", true)
        click("Back")
        click("Register location")
        type("Location name", "Westlands")
        click("Save location")
        waitText("Location Westlands registered", true)
        click("Back")
        click("Register shop")
        click("Ann Wanjiru")
        click("Westlands")
        // Refill station is the shop type the final store check expects as typeId 2.
        click("Refill station")
        type("Shop name", "Duka")
        type("Tank capacity (L)", "5000")
        click("Next code")
        // Waits until the suggested code PS0001 shows in the form, so the shop is saved with that
        // code.
        waitText("PS0001")
        click("Register shop")
        waitText("Shop Duka registered with code PS0001.", true)
        click("Back")
        click("Register branch")
        type("Branch name", "Nairobi HQ")
        type("Latitude", "-1.28")
        type("Longitude", "36.82")
        click("Save branch")
        waitText("Branch Nairobi HQ registered", true)
        click("Back")
        click("Register truck")
        type("Registration number", "kda 123a")
        click("Save truck")
        // The registration was typed in lower case; the test expects it back upper-cased, both
        // here and in the store.
        waitText("Truck KDA 123A registered", true)
        click("Back")
        click("Register tank")
        type("Code", "T1")
        type("Name", "Main tank")
        type("Capacity", "10000")
        type("Height", "3")
        type("Type", "vertical")
        click("Save tank")
        waitText("Tank T1 registered", true)
        click("Back")
        click("Update client / shop / …")
        click("Update branch")
        pick("Nairobi HQ")
        // Waiting for the picked branch's latitude makes sure the form is filled before the name
        // is changed.
        waitText("-1.28")
        type("Branch name", "Nairobi Central")
        click("Update branch")
        waitText("Branch Nairobi Central updated.", true)
        click("Back")
        click("Update client / shop / …")
        click("Update client")
        // Update client lands on the mobilestaff route rather than on a registration screen.
        assertEquals("mobilestaff", gate.route)
        type("Client id", "1")
        type("Last name", "Otieno")
        click("Save")
        waitText("Client Ann Otieno updated.")
        // Reads the records while holding the store's monitor, so no change made under that lock
        // is seen half done.
        synchronized(server.store) {
            with(server.store) {
                assertEquals("Ann Otieno", clients.single().name)
                assertEquals("Westlands", locations.single().name)
                // The tank capacity stays the typed text; client 1, location 1 and shop type 2 are
                // the entries picked in the shop form.
                with(shops.single()) { assertEquals(listOf("Duka", "PS0001", "5000"), listOf(name, code, tankCapacity)); assertEquals(listOf(1, 1, 2), listOf(clientId, locationId, typeId)) }
                // A zero tolerance means the latitude must still be exactly -1.28 after the
                // rename.
                with(branches.single()) { assertEquals("Nairobi Central", name); assertEquals(-1.28, lat, 0.0) }
                assertEquals("KDA 123A", trucks.single().reg)
                with(tanks.single()) { assertEquals(listOf("T1", "Main tank", "10000", "3", "vertical"), listOf(code, name, capacity, height, type)) }
            }
        }
    }

    @Test
    fun hrRegistersRestrictsUpdatesAndRestoresADriver() {
        signInAdmin()
        click("Services")
        click("Staff & drivers")
        click("Register driver")
        type("First name", "Peter")
        type("Last name", "Kamau")
        type("Phone (9 digits)", "711222333")
        type("Email", "peter@puresafe.test")
        click("Save driver")
        waitText("Driver account created. Email: peter@puresafe.test Password: ", true)
        // Takes the generated password from the screen output as the run of non-space characters
        // after "Password: "; the !! fails the test if it is not there.
        val password = Regex("Password: (\\S+)").find(gate.output)!!.groupValues[1]
        // Posts a fresh login on every call, so each use shows the account's status at that
        // moment.
        val login = { post("login.php", "email" to "peter@puresafe.test", "password" to password) }
        assertEquals("driver", login().getString("role"))
        click("Back")
        click("Restrict / restore driver access")
        click("Restrict access · Peter Kamau · 711222333")
        // The entry's label switching to Restore access with the Restricted tag shows that the
        // list reloaded after the request.
        waitText("Restore access · Peter Kamau · 711222333 · Restricted")
        // A restricted account is refused at login with this message instead of a role.
        assertEquals("This account is restricted.", login().getString("message"))
        click("Back")
        click("Update driver")
        click("Peter Kamau · 711222333 · Restricted")
        // Waits for the phone and email to load into the form before the last name is edited.
        waitText("711222333")
        waitText("peter@puresafe.test")
        type("Last name", "Mwangi")
        click("Save changes")
        waitText("Peter Mwangi updated.", true)
        synchronized(server.store) {
            // The edit changes only the last name; the blocked status and the phone are kept.
            with(server.store.userByEmail("peter@puresafe.test")!!) { assertEquals(listOf("Mwangi", "driver", "blocked", "711222333"), listOf(lastName, role, status, phone)) }
        }
        click("Back")
        click("Back")
        click("Restrict / restore driver access")
        click("Restore access · Peter Mwangi · 711222333 · Restricted")
        waitText("Restrict access · Peter Mwangi · 711222333")
        // After access is restored, the same password logs in as a driver again.
        assertEquals("driver", login().getString("role"))
        // The list's reload revision moves only once the block request is done.
        val revision = mutableStateOf(0)
        val peter = uid("peter@puresafe.test")
        // Builds the action with the driver's id and the test's own revision state and invokes it
        // once on the UI thread.
        compose.runOnUiThread { BlockUserAction(gate, peter, revision)() }
        assertEquals(0, revision.value)
        idle()
        assertEquals(1, revision.value)
        // The action flips the status, so the restored driver ends up restricted again.
        assertEquals("This account is restricted.", login().getString("message"))
    }

    @Test
    fun userAccountsLinksOpenTheirJobsAndScreens() {
        // Creates an HR staff user whose email the Staff users list is expected to show.
        staff("hr", "Hana")
        signInAdmin()
        click("Services")
        // Pairs each link label with the job title it should open; each pass starts from User
        // accounts and ends with back().
        listOf(
            "All staff users" to "Staff users", "Create staff user" to "Create staff user", "Update staff user" to "Update staff user",
            "Restrict / restore staff login" to "Block staff user", "Reset staff password" to "Reset staff password", "Clients list" to "Clients",
            "Register client" to "Register client", "Update client" to "Update client", "Client signup code" to "Client signup code",
            "Verify signup code" to "Verify signup code",
        ).forEach { (link, title) ->
            click("User accounts")
            click(link)
            // Comparing pairs checks the route and the job title in one assert; a missing job
            // gives a null title, and the assert fails.
            assertEquals("mobilestaff" to title, gate.route to gate.job?.title)
            waitText(title)
            if (title == "Staff users") waitText("Email: hana.hr@puresafe.test")
            back()
        }
        // The last two links leave the mobilestaff route, going to hrstaff and to accounts; each
        // route is checked after its screen text appears.
        click("User accounts")
        click("Drivers & turn boys")
        waitText("Register driver")
        assertEquals("hrstaff", gate.route)
        back()
        click("User accounts")
        click("Registration & updates")
        waitText("Register tank")
        assertEquals("accounts", gate.route)
    }
}
