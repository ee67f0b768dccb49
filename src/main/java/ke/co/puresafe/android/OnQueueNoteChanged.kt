/*
 * Writes each change of the queue note text into queueNote unchanged.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class OnQueueNoteChanged(
    private val queueNote: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { queueNote.value = it }
}
