package ke.co.puresafe.android

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private class RecordDeliveryExternalShopAction(
    private val shopTypeDelegate: MutableState<String>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Unlike the cleaning choice, this keeps the chosen shop, client and price.
        shopTypeDelegate.value = "external"
    }
}
