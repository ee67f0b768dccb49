package ke.co.puresafe.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Generic read-only picker over (id, name) pairs; also backs the truck and category pickers.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StaffDriverDropdown(
    label: String,
    selectedId: String,
    options: List<Pair<String, String>>,
    onSelect: (String) -> Unit,
    placeholder: String = "Select driver",
    enabled: Boolean = true,
) {
    var expanded by remember { mutableStateOf(false) }
    val display = remember(selectedId, options) {
        // A blank id always shows the placeholder, even when an option has id "" such as "All
        // trucks"; an id not found in options also falls back to the placeholder.
        if (selectedId.isBlank()) placeholder else options.firstOrNull { it.first == selectedId }?.second ?: placeholder
    }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { if (enabled) expanded = it },
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
    ) {
        // Read-only with a no-op onValueChange, so the only way to change the value is picking a
        // menu item.
        OutlinedTextField(
            value = display,
            onValueChange = {},
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            enabled = enabled,
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            colors = OutlinedTextFieldDefaults.colors(
                disabledTextColor = ink,
                focusedBorderColor = blue,
                unfocusedBorderColor = line,
                disabledBorderColor = line,
                focusedLabelColor = blue,
                disabledLabelColor = muted,
            ),
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { (id, name) ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = {
                        onSelect(id)
                        expanded = false
                    },
                )
            }
        }
    }
}

@Composable
fun StaffTruckDropdown(
    label: String,
    selectedId: String,
    trucks: List<JSONObject>,
    includeAllOption: Boolean,
    onSelect: (String) -> Unit,
) {
    val options = remember(trucks, includeAllOption) {
        buildList {
            if (includeAllOption) add("" to "All trucks")
            trucks.forEach { truck ->
                val id = truck.opt("id")?.toString().orEmpty()
                // Trucks without an id are skipped, so no truck can share the blank id reserved
                // for "All trucks".
                if (id.isNotBlank()) {
                    val reg = truck.optString("reg_number").trim()
                    // A truck with id 7 and a blank reg_number is listed as "Truck 7".
                    add(id to reg.ifBlank { "Truck $id" })
                }
            }
        }
    }
    StaffDriverDropdown(
        label = label,
        selectedId = selectedId,
        options = options,
        onSelect = onSelect,
        placeholder = when {
            // With includeAllOption the list is never empty, so this text and the disabled state
            // only appear when no truck has an id.
            options.isEmpty() -> "Loading trucks…"
            // Matches the label of the blank-id option, which the picker shows through the
            // placeholder.
            includeAllOption -> "All trucks"
            else -> "Select truck"
        },
        enabled = options.isNotEmpty(),
    )
}

@Composable
fun StaffExpenseCategoryDropdown(
    selected: String,
    onSelect: (String) -> Unit,
) {
    StaffDriverDropdown(
        label = "Category",
        selectedId = selected,
        options = listOf(
            "fuel" to "Fuel",
            "maintenance" to "Maintenance",
            "other" to "Other",
        ),
        onSelect = onSelect,
        placeholder = "Select category",
        enabled = true,
    )
}
