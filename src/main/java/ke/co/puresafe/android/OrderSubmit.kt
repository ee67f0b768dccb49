/*
 * Posts the captured order JSON to make_order.php and returns the response text.
 */
package ke.co.puresafe.android

import org.json.JSONObject

class OrderSubmit(
    private val body: JSONObject,
) : () -> String {
    override fun invoke(): String = Api.postJson("make_order.php", body.toString())
}
