package ke.co.puresafe.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

fun setShopDropdownFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
fun cardShell(content: @Composable () -> Unit) {
    // clip comes first so the background and border that follow are cut to the rounded corners.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).border(1.dp, line).padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

@Composable
private fun DriverDeliveryRow(row: JSONObject, showApprovalStatus: Boolean = true) {
    val approvalStatus = row.optString("approval_status", "pending")
    // A missing approval_status counts as "pending", and pending rows never show a status; passing
    // showApprovalStatus = false hides every status.
    val showStatus = showApprovalStatus && approvalStatus != "pending"
    // The grey fill and muted label apply only when the status is actually shown.
    val denied = showStatus && approvalStatus == "denied"
    // Both "delivered" and "approved" are shown as delivered
    val accepted = approvalStatus == "delivered" || approvalStatus == "approved"
    // Any status other than delivered, approved or denied gets an empty label, which the check
    // below hides.
    val statusLabel = when {
        accepted -> "Delivered"
        approvalStatus == "denied" -> "Denied"
        else -> ""
    }
    // The first padding sits outside the background, leaving a 4dp gap between rows; the 10dp
    // padding after the border insets the content.
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .padding(vertical = 4.dp)
                .background(if (denied) Color(0xFFEEEEEE) else Color.White)
                .border(1.dp, line)
                .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // A blank shop_name falls back to "Shop".
            Text(
                row.optString("shop_name").ifBlank { "Shop" },
                color = ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (showStatus && statusLabel.isNotBlank()) {
                Text(
                    statusLabel,
                    color = if (denied) muted else blue,
                    fontSize = 12.sp,
                )
            }
        }
        // optDouble gives NaN for a missing value, and NaN.toLong() is 0; decimals are cut, so
        // 12.7 shows as "12 L".
        Text(
            "${row.optDouble("litres").toLong()} L · ${row.optString("delivered_at")}",
            modifier = Modifier.padding(top = 4.dp),
            color = muted,
            fontSize = 12.sp,
        )
        // Trip line fallback order: trip_label, then trip_number above zero, then trip_id above
        // zero; with none of these no trip line is drawn.
        val tripLabel = row.optString("trip_label").trim()
        val tripNumber = row.optInt("trip_number", 0)
        if (tripLabel.isNotBlank()) Text(tripLabel, modifier = Modifier.padding(top = 2.dp), color = muted, fontSize = 12.sp)
        else if (tripNumber > 0) Text("Trip $tripNumber", modifier = Modifier.padding(top = 2.dp), color = muted, fontSize = 12.sp)
        else if (row.optInt("trip_id", 0) > 0) Text("Trip number · ${row.optInt("trip_id", 0)}", modifier = Modifier.padding(top = 2.dp), color = muted, fontSize = 12.sp)
        val truckLabel = row.optString("truck_label").trim()
        if (truckLabel.isNotBlank()) Text(truckLabel, modifier = Modifier.padding(top = 2.dp), color = muted, fontSize = 12.sp)
        if (row.optString("review_note").isNotBlank()) Text(row.optString("review_note"), color = muted, fontSize = 12.sp)
    }
}

fun setDriverReportsPanelTextA(state: MutableState<String>, text: String) {
    state.value = text
}

fun setDriverReportsPanelTextB(state: MutableState<String>, text: String) {
    state.value = text
}

fun setOfficeReportsPanelTextA(state: MutableState<String>, text: String) {
    state.value = text
}

fun setOfficeReportsPanelTextB(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setOfficeReportsPanelRows(state: MutableState<List<JSONObject>>, list: List<JSONObject>) {
    state.value = list
}

fun setOfficeReportsPanelTextC(state: MutableState<String>, text: String) {
    state.value = text
}

fun setDriverTripDeliveryTextA(state: MutableState<String>, text: String) {
    state.value = text
}

fun setDriverTripDeliveryTextB(state: MutableState<String>, text: String) {
    state.value = text
}

fun setDriverTripDeliveryTextC(state: MutableState<String>, text: String) {
    state.value = text
}

fun setDriverTripDeliveryRows(state: MutableState<List<JSONObject>>, list: List<JSONObject>) {
    state.value = list
}
