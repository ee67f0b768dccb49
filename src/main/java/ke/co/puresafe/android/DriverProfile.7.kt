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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DriverTruckDropdown(
  trucks: List<JSONObject>,
  truckId: String,
  onTruckId: (String) -> Unit,
  enabled: Boolean = true,
  fieldLabel: String = "Truck",
  placeholder: String = "\u2014"
) {
  var open by remember { mutableStateOf(false) }
  // Ids are compared as strings, so a numeric id 7 gives "7" and matches truckId "7", and a
  // missing id gives "null". Recomputed only when one of the three keys changes.
  val selected = remember(trucks, truckId, placeholder) {
    when {
      // A blank id, or one not found in trucks, shows the placeholder instead of an empty field.
      truckId.isBlank() -> placeholder
      else ->
        trucks.find { it.opt("id").toString() == truckId }?.let { driverTruckLabel(it) } ?:
          placeholder
    }
  }
  // The menu opens only while enabled, so a disabled field still shows the pick but cannot change
  // it.
  ExposedDropdownMenuBox(
    expanded = open,
    onExpandedChange = { if (enabled) open = it },
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 8.dp)
  ) {
    // Read-only with a no-op change handler, so the value changes only through a menu pick.
    OutlinedTextField(
      value = selected,
      onValueChange = {},
      modifier = Modifier
        .menuAnchor()
        .fillMaxWidth(),
      enabled = enabled,
      readOnly = true,
      label = { Text(fieldLabel) },
      trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = open) },
      colors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = blue,
        unfocusedBorderColor = line,
        disabledTextColor = ink,
        disabledBorderColor = line,
        focusedLabelColor = blue,
        disabledLabelColor = muted
      )
    )
    ExposedDropdownMenu(
      expanded = open,
      onDismissRequest = { open = false }
    ) {
      // Each pick reports the id in the same string form used for matching above, then closes the
      // menu.
      trucks.forEach { truck ->
        DropdownMenuItem(
          text = { Text(driverTruckLabel(truck) ?: "") },
          onClick = {
            onTruckId(truck.opt("id").toString())
            open = false
          }
        )
      }
    }
  }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DriverShopDropdown(
  shops: List<JSONObject>,
  shopId: String,
  onShopId: (String) -> Unit,
  enabled: Boolean
) {
  var open by remember { mutableStateOf(false) }
  // A blank shopId shows "Choose shop". A shop with id 12 and a blank name shows "Shop 12".
  val selected = remember(shops, shopId) {
    when {
      shopId.isBlank() -> "Choose shop"
      else ->
        shops.find { it.opt("id").toString() == shopId }?.optString("name")?.trim().orEmpty()
          .ifBlank { "Shop $shopId" }
    }
  }
  ExposedDropdownMenuBox(
    expanded = open,
    onExpandedChange = { if (enabled) open = it },
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 8.dp)
  ) {
    OutlinedTextField(
      value = selected,
      onValueChange = {},
      modifier = Modifier
        .menuAnchor()
        .fillMaxWidth(),
      enabled = enabled,
      readOnly = true,
      label = { Text("Shop") },
      trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = open) },
      colors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = blue,
        unfocusedBorderColor = line,
        disabledTextColor = ink,
        disabledBorderColor = line,
        focusedLabelColor = blue,
        disabledLabelColor = muted
      )
    )
    ExposedDropdownMenu(
      expanded = open,
      onDismissRequest = { open = false }
    ) {
      // Rows show the raw name, so a nameless shop gives an empty row.
      shops.forEach { shop ->
        DropdownMenuItem(
          text = { Text(shop.optString("name")) },
          onClick = {
            onShopId(shop.opt("id").toString())
            open = false
          }
        )
      }
    }
  }
}
