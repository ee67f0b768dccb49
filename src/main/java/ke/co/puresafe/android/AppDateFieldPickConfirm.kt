/*
 * Confirm action for the date picker: a selected date's millis go through apiDateFromPickerMillis
 * to onValueChange, then the picker closes whether or not a date was picked.
 */
package ke.co.puresafe.android

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
internal class AppDateFieldPickConfirm(
    private val pickerState: DatePickerState,
    private val onValueChange: (String) -> Unit,
    private val openState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        pickerState.selectedDateMillis?.let { onValueChange(apiDateFromPickerMillis(it)) }
        openState.value = false
    }
}
