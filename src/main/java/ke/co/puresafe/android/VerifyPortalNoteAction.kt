/*
 * Checks the form's portal value with verifyStatements, using an empty string when no portal key
 * is set. It posts the result into noteState on the main thread and returns an empty string, so
 * the reply appears only in the note.
 */
package ke.co.puresafe.android

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState

internal class VerifyPortalNoteAction(
    private val valuesState: MutableState<Map<String, String>>,
    private val noteState: MutableState<String>,
) : () -> String {
    override fun invoke(): String {
        val value = valuesState.value["portal"].orEmpty()
        val result = verifyStatements(value)
        Handler(Looper.getMainLooper()).post {
            noteState.value = result
        }
        return ""
    }
}
