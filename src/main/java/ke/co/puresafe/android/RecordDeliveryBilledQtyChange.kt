package ke.co.puresafe.android

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

private class RecordDeliveryBilledQtyChange(
    private val billedQtyDelegate: MutableState<String>,
) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(it: String) {
        // Stored as typed text, with no parsing or range check here.
        billedQtyDelegate.value = it
    }
}
