package ke.co.puresafe.android

import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class OfficeReportsTest : AppTest() {
    @Test
    fun eachAccountReportOpensItsPdfAndReport7NeedsAClient() {
        // Registers a client over the API first, so report 7 has one to pick.
        post("register_client.php", "first_name" to "Ann", "last_name" to "Wanjiru", "contact" to "712000111")
        signInAdmin()
        click("Services")
        listOf(
            "Clients list" to "bulk-clients-list", "Locations list" to "bulk-locations-list", "Tanks list" to "tanks-list",
            "Trucks list" to "trucks-list", "Shops list" to "bulk-shops-list", "Shops with contacts" to "bulk-shops-list-with-contacts",
            "Client shops list" to "bulk-client-shops-list", "Tanks capacity distribution" to "tanks-capacity-distribution",
        ).forEachIndexed { i, (label, name) ->
            val code = "${i + 1}"
            click("Account reports")
            click(label)
            // Codes count from 1 in list order, so 7 is Client shops list.
            if (code == "7") {
                click("Open PDF")
                waitText("Select a client.")
                assertEquals("accountreports", gate.route)
                click("Ann Wanjiru")
            }
            click("Open PDF")
            waitText("Could not show the document:", true)
            // Only the host and path are compared, because the query string is cut off.
            assertEquals(Api.HOST + "reports/pdf/$name.php", gate.pageUrl.substringBefore('?'))
            val file = File(compose.activity.cacheDir, "puresafe-doc.pdf")
            assertEquals("%PDF", file.readBytes().take(4).toByteArray().toString(Charsets.US_ASCII))
            val text = Loader.loadPDF(file).use { PDFTextStripper().getText(it) }
            // The text must start with the name made into a title, so tanks-capacity-distribution
            // gives Tanks capacity distribution, and it must mention its report code.
            assertTrue(text, text.startsWith(name.replace('-', ' ').replaceFirstChar { it.uppercase() }) && "report: $code" in text)
            if (code == "7") assertTrue(text, "client: 1" in text)
            back()
        }
    }

    @Test
    fun dayRoutineShowsTheStandInLinesAndReloads() {
        server.addPaybillReceipt("QRT1", 100.0, "X1")
        val (email, password) = staff("logistics", "Lee")
        signIn(email, password)
        click("Services")
        click("Day routine")
        waitText("Unmatched paybill: 1")
        waitText("Date: ${todayApiDate()}")
        waitText("Finance requests: 0")
        server.addPaybillReceipt("QRT2", 200.0, "X2")
        // Reload picks up a receipt added while the screen is open, and reopening the screen does
        // the same without Reload.
        click("Reload")
        waitText("Unmatched paybill: 2")
        back()
        server.addPaybillReceipt("QRT3", 300.0, "X3")
        click("Day routine")
        waitText("Unmatched paybill: 3")
    }
}
