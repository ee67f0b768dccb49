/*
 * Provides the app's root, the sign-in and sign-up screen, and a background location session.
 * AuthScreen picks among staff sign-in, customer sign-in and customer sign-up from gate.route,
 * gate.authSide and gate.authMode, and hands the field states to AuthSubmitAction.
 * UserLocationSession first asks for location permission. Once it is granted and a user id is set,
 * it registers a listener that reports the freshest known fix and then periodic updates.
 * reportUserLocation writes the coordinates to gate on the main thread, posts them from a new
 * thread, and applies the nearest-branch reply back on the main looper.
 */
package ke.co.puresafe.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import org.json.JSONObject

/** The app's root: the Material theme around the screen of the current route. */
@Composable
fun LiveApp(gate: Gate) {
    // Only the primary colour is set; every other colour comes from lightColorScheme's defaults.
    MaterialTheme(colorScheme = lightColorScheme(primary = blue)) {
        LiveAppContent(gate)
    }
}

/**
 * These helpers only write the value of the state holder they are given.
 */
fun setAuthEmail(state: MutableState<String>, value: String) { state.value = value }
fun setAuthName(state: MutableState<String>, value: String) { state.value = value }
fun setAuthPassword(state: MutableState<String>, value: String) { state.value = value }
fun setAuthPhone(state: MutableState<String>, value: String) { state.value = value }

/** Customer sign in and sign up, and the staff sign in (routes login, signup and staff). */
@Composable
fun AuthScreen(gate: Gate) {
    // The four fields are remembered for as long as this screen stays composed. Name and phone
    // keep their values even while they are hidden.
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Either the route or authSide can switch the screen into staff mode.
    val staff = gate.route == "staff" || gate.authSide == "staff"
    // Staff mode overrides sign-up. For example, route "signup" with authSide "staff" still shows
    // the staff sign-in.
    val signingUp = !staff && (gate.route == "signup" || gate.authMode == "signup")
    Column(
        Modifier.fillMaxSize().background(Color.White).verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(ImageBitmap.imageResource(R.drawable.puresafe_logo), contentDescription = "Logo", modifier = Modifier.size(96.dp))
        Text(stringResource(R.string.app_name), color = blue, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(
            if (staff) "Staff sign in" else if (signingUp) "Create a customer account" else "Customer sign in",
            color = muted,
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
        )
        if (signingUp) {
            Field("Name", name.value, AuthNameSetter(name))
            Field("Phone", phone.value, AuthPhoneSetter(phone), number = true)
        }
        Field("Email", email.value, AuthEmailSetter(email))
        Field("Password", password.value, AuthPasswordSetter(password), password = true)
        // The same button signs up or signs in depending on the signingUp flag passed to the
        // action. It is disabled while gate.busy is set.
        AppButton(if (signingUp) "Sign up" else "Sign in", !gate.busy, AuthSubmitAction(signingUp, gate, name, phone, email, password))
        // Staff sign-in has no sign-up option, so the switch between the two customer modes is
        // hidden for staff.
        if (!staff) {
            if (signingUp) LinkRow("Have an account? Sign in", AuthSignInTabAction(gate))
            else LinkRow("New customer? Sign up", AuthSignUpTabAction(gate))
        }
        // The toggle receives the current staff flag, so it can switch to the opposite side.
        LinkRow(if (staff) "Customer sign in" else "Staff sign in", AuthStaffToggleAction(staff, gate))
        LinkRow("Help", AuthHelpAction(gate))
        Result(gate.output)
    }
}

/**
 * While signed in, reads the device's position into clientLat/clientLng, reports it to the admin
 * server (the staff-locations panel shows it) and keeps the nearest branch it answers.
 */
@Composable
fun UserLocationSession(gate: Gate) {
    val context = LocalContext.current
    // The permission is checked once, when the session is first composed. After that it changes
    // only through the launcher's result below.
    var granted by remember { mutableStateOf(locationAllowed(context)) }
    // The result counts as granted when either permission is allowed. For example, approximate
    // location alone is enough.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        granted = result.values.any { it }
    }
    // The prompt is shown once on entry, and only when neither permission is already held.
    LaunchedEffect(Unit) {
        if (!granted) ask.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
    // The effect is keyed on the grant and the user id. A new grant, a sign-out (blank id) or a
    // different user disposes the old listener before any new registration.
    DisposableEffect(granted, gate.loginUserId) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = LocationListener { reportUserLocation(gate, it) }
        // Without permission or a signed-in user, nothing is registered and no location is
        // reported.
        if (granted && gate.loginUserId.isNotBlank()) {
            // Only providers that are currently enabled are returned.
            val providers = manager.getProviders(true)
            // The newest last-known fix is reported at once, so screens get coordinates before the
            // first update. For example, with a GPS fix at time 1000 and a network fix at time
            // 2000, the network fix is used.
            providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let { reportUserLocation(gate, it) }
            // Updates come at most every 60 s or 50 m per provider. They are delivered on the main
            // looper, so the listener writes to gate on the main thread.
            providers.forEach { manager.requestLocationUpdates(it, 60_000L, 50f, listener, Looper.getMainLooper()) }
        }
        // Removing the listener stops updates from every provider it was registered with.
        onDispose { manager.removeUpdates(listener) }
    }
}

/**
 * Returns true when at least one of fine or coarse location is granted.
 */
private fun locationAllowed(context: Context): Boolean =
    listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

private fun reportUserLocation(gate: Gate, location: Location) {
    val lat = location.latitude.toString()
    val lng = location.longitude.toString()
    // The user id is captured before the thread starts, so the request carries the id that was
    // current when this fix arrived.
    val userId = gate.loginUserId
    // The coordinates are set before the request, so screens keyed on them, such as OrderScreen,
    // refetch whatever the server replies.
    gate.clientLat = lat
    gate.clientLng = lng
    Thread {
        // A network failure or a reply that is not JSON gives null, which leaves the nearest
        // branch unchanged.
        val reply = runCatching {
            JSONObject(Api.post("report_location.php", mapOf("user_id" to userId, "latitude" to lat, "longitude" to lng)))
        }.getOrNull()
        // The reply is applied on the main looper, away from the worker thread.
        Handler(Looper.getMainLooper()).post {
            // Only a "success" reply updates the branch. A missing or null km becomes an empty
            // string rather than "null".
            if (reply?.optString("status") == "success") {
                gate.nearestBranchName = reply.optString("branch")
                gate.nearestBranchKm = reply.opt("km")?.toString()?.takeIf { it != "null" }.orEmpty()
            }
        }
    }.start()
}
