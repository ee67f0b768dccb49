/*
 * A (String) -> Unit that does nothing with the value it receives.
 */
package ke.co.puresafe.android

internal object AppDateFieldValueIgnored : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
