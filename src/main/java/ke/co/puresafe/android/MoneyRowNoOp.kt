/*
 * Stateless callback that does nothing when invoked; one shared instance.
 */
package ke.co.puresafe.android

object MoneyRowNoOp : () -> Unit {
    override fun invoke() = Unit
}
