package ke.co.puresafe.android

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

private class RecordDeliveryMeterCloseChange(
    private val meterCloseDelegate: MutableState<String>,
) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(it: String) {
        // Kept as raw text, so partial input such as "12." survives.
        meterCloseDelegate.value = it
    }
}
