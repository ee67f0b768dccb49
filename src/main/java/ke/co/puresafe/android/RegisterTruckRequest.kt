/*
 * Posts the current truck name under the key truck_name to register_truck.php and returns the
 * reply string.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class RegisterTruckRequest(
    private val truckName: MutableState<String>
) : () -> String {
    override fun invoke(): String {
        return Api.post("register_truck.php", mapOf("truck_name" to truckName.value))
    }
}
