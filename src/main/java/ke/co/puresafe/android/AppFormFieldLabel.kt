/*
 * Function object that turns a field key into its display label via pureSafeFieldLabel.
 */
package ke.co.puresafe.android

internal object AppFormFieldLabel : (String) -> String {
    override fun invoke(field: String): String = pureSafeFieldLabel(field)
}
