/*
 * Renders a SalesLine as "name: litres L · amount", with kesLong formatting the amount.
 */
package ke.co.puresafe.android

internal object SalesReportLineFormatter : (SalesLine) -> CharSequence
{
    override fun invoke(it: SalesLine) = "${it.name}: ${it.litres} L · ${kesLong(it.amount)}"
}
