/*
 * Posts the current tank code, name, capacity, height and type to register_tank.php and returns
 * the reply string from Api.post.
 */
package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

internal class RegisterTankRequest(
    private val tankCode: MutableState<String>,
    private val tankName: MutableState<String>,
    private val tankCapacity: MutableState<String>,
    private val tankHeight: MutableState<String>,
    private val tankType: MutableState<String>
) : () -> String {
    override fun invoke(): String {
        // Each field is sent as the raw text held in state; capacity and height are not parsed or
        // checked here.
        return Api.post("register_tank.php", mapOf("code" to tankCode.value, "name" to tankName.value, "capacity" to tankCapacity.value, "height" to tankHeight.value, "type" to tankType.value))
    }
}
