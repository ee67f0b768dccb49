/*
 * Posts the current location name to register_location.php and returns Api.post's String result.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

class RegisterLocationRequest(private val locationName: MutableState<String>) : () -> String {
    override fun invoke() = Api.post(
        "register_location.php",
        mapOf("location_name" to locationName.value)
    )
}
