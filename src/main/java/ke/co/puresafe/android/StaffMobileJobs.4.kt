package ke.co.puresafe.android

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

// Adds or replaces one entry in the job form's field map.
private fun MobileStaffJobScreenSetField(fields: MutableState<Map<String, String>>, key: String, value: String) {
    fields.value = fields.value + (key to value)
}

// Fetches the list at the given path off the main thread, then publishes it and clears the note.
private fun MobileStaffJobScreenLoadList(gate: Gate, listJson: MutableState<String>, note: MutableState<String>, path: String) {
    gate.run {
        val raw = Api.get(path)
        // State is written back on the main looper so the UI only sees it updated from the main
        // thread.
        Handler(Looper.getMainLooper()).post {
            listJson.value = raw
            note.value = ""
        }
        ""
    }
}

// Driver dropdown built from the shift's drivers; shown only when visible.
@Composable
fun OfficeDriverPick(
    visible: Boolean,
    shiftDrivers: List<JSONObject>,
    selectedId: String,
    onSelect: (String) -> Unit
) {
    if (!visible) return
    // Keyed on shiftDrivers, so options are rebuilt only when that list changes.
    val opts = remember(shiftDrivers) {
        shiftDrivers.mapNotNull { d: JSONObject ->
            val id = d.opt("id")?.toString().orEmpty()
            // Drivers without an id are dropped, since the id is the selection key.
            if (id.isBlank()) return@mapNotNull null
            val fn = d.optString("first_name").trim()
            val ln = d.optString("last_name").trim()
            var name = listOf(fn, ln).filter { it.isNotBlank() }.joinToString(" ")
            if (name.isBlank()) name = "Driver $id"
            val role = d.optString("role").trim()
            if (role.isNotBlank()) {
                // For example, id 7 with no names and role "lead" gives "Driver 7 · Lead".
                val cap = role.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
                name = "$name · $cap"
            }
            id to name
        }
    }
    // An empty list disables the dropdown and shows the loading text.
    StaffDriverDropdown(
        label = "Driver",
        selectedId = selectedId,
        options = opts,
        onSelect = onSelect,
        if (opts.isEmpty()) "Loading drivers…" else "Select driver",
        opts.isNotEmpty()
    )
}
