/*
 * Ignores the boolean it receives, so invoking it has no effect.
 */
package ke.co.puresafe.android

internal object DriverApiPostCallback : (Boolean) -> Unit {
    override fun invoke(unused: Boolean) = Unit
}
