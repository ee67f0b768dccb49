/*
 * Posts the row's id, in string form, to delete_order.php and returns the reply text.
 */
package ke.co.puresafe.android

import org.json.JSONObject

internal class DeleteOrderAction(private val row: JSONObject) : () -> String {
    override fun invoke(): String = Api.post(
        "delete_order.php",
        mapOf("order_id" to row.opt("id").toString()),
    )
}
