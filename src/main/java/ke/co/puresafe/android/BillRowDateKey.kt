/*
 * Key function for sorting bill rows by their "date" string, which is empty when the key is
 * absent.
 */
package ke.co.puresafe.android

object BillRowDateKey : (org.json.JSONObject) -> Comparable<*> {
    override fun invoke(it: org.json.JSONObject) = it.optString("date")
}
