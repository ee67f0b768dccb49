/*
 * Marks the delivery as going to an external shop; other shop selections are left untouched.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class RecordDeliveryExternalShopAction(
    private val shopTypeDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        shopTypeDelegate.value = "external"
    }
}
