/*
 * Gives a payment's "id" string as a comparable key, empty when absent.
 */
package ke.co.puresafe.android

import org.json.JSONObject

internal object CoveredInvoicesPayIdSelector : (JSONObject) -> Comparable<*>?
{
    override fun invoke(it: JSONObject): Comparable<*>? = it.optString("id")
}
