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
        // A row with no "client" key, or a null one, stores an empty client id.
        setAssignPaymentClientId(clientId, if (row.isNull("client")) "" else row.opt("client").toString())
    }
}
