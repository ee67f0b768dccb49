/*
 * Click callback that bundles the ten shared shop field states into a RegisterShopRequest and
 * passes it to the gate to run.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class RegisterShopAction(
    private val gate: Gate,
    private val clientId: MutableState<String>,
    private val locationId: MutableState<String>,
    private val typeId: MutableState<String>,
    private val lastOrder: MutableState<String>,
    private val shopName: MutableState<String>,
    private val tankCapacity: MutableState<String>,
    private val orderFreq: MutableState<String>,
    private val shopCode: MutableState<String>,
    private val shopLat: MutableState<String>,
    private val shopLng: MutableState<String>
) : () -> Unit {
    /**
     * Every argument is a MutableState<String> passed by position, so the order here must match
     * RegisterShopRequest's constructor. Swapping two, such as shopLat and shopLng, would still
     * compile but would send each value under the wrong key.
     */
    override fun invoke() {
        gate.run(
            RegisterShopRequest(
                clientId,
                locationId,
                typeId,
                lastOrder,
                shopName,
                tankCapacity,
                orderFreq,
                shopCode,
                shopLat,
                shopLng
            )
        )
    }
}
