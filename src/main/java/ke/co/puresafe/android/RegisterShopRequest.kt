/*
 * Posts the ten shop fields to register_shop.php as form values and returns the String from
 * Api.post. The states are read when the request runs, not when it is built.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class RegisterShopRequest(
    private val clientId: MutableState<String>,
    private val locationId: MutableState<String>,
    private val typeId: MutableState<String>,
    private val lastOrder: MutableState<String>,
    private val shopName: MutableState<String>,
    private val tankCapacity: MutableState<String>,
    private val orderFreq: MutableState<String>,
    private val shopCode: MutableState<String>,
    private val shopLat: MutableState<String>,
    private val shopLng: MutableState<String>,
) : () -> String {
    /**
     * Each value is sent exactly as typed, with no parsing. For example, a tank capacity of "500"
     * goes out as the text "500", and the last order date keeps whatever format the user entered.
     * Blank fields are sent as empty values.
     */
    override fun invoke() = Api.post(
        "register_shop.php",
        mapOf(
            "client_id" to clientId.value,
            "location_id" to locationId.value,
            "shop_type_id" to typeId.value,
            "last_order_date" to lastOrder.value,
            "shop_name" to shopName.value,
            "tank_capacity" to tankCapacity.value,
            "order_frequency" to orderFreq.value,
            "shop_code" to shopCode.value,
            "latitude" to shopLat.value,
            "longitude" to shopLng.value
        )
    )
}
