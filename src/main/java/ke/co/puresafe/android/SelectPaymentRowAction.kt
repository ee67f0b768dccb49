package ke.co.puresafe.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

 internal class SelectPaymentRowAction(
    private val id: String,
    private val row: JSONObject,
    private val shopId: MutableState<String>,
    private val clientId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setAssignPaymentShopId(shopId, id)
        // If the row has no "client" key, opt returns null and this stores the text "null".
        setAssignPaymentClientId(clientId, row.opt("client").toString())
    }
}
