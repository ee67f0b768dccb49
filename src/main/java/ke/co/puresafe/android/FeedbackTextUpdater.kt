/*
 * Text-change callback that writes each new value into the shared feedback state.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class FeedbackTextUpdater(
    private val text: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        text.value = value
    }
}
