/*
 * Text-change callback that copies typed text into the shared location-name state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class LocationNameInput(private val locationName: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        locationName.value = text
    }
}
