/*
 * Singleton callback whose invocation has no effect and returns Unit.
 */
package ke.co.puresafe.android

object MpesaNoOp : () -> Unit {
    override fun invoke() = Unit
}
