/*
 * A named sales row whose litres and amount are whole numbers.
 */
package ke.co.puresafe.android

data class SalesLine(val name: String, val litres: Long, val amount: Long)
