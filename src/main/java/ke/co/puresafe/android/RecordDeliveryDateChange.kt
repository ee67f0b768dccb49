package ke.co.puresafe.android

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

private class RecordDeliveryDateChange(
    private val deliveryDateDelegate: MutableState<String>,
) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(it: String) {
        // Stores the picked date text as given, with no parsing.
        deliveryDateDelegate.value = it
    }
}
