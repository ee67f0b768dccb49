/*
 * Gives a payment's "date" string as a comparable key, empty when absent.
 */
package ke.co.puresafe.android

import org.json.JSONObject

internal object CoveredInvoicesPayDateSelector : (JSONObject) -> Comparable<*>?
{
    override fun invoke(it: JSONObject): Comparable<*>? = it.optString("date")
}
