package ke.co.puresafe.android

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private fun accountsRegistrationScreenLambda3(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda6(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun accountsRegistrationScreenLambda9(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun accountsRegistrationScreenLambda12(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun accountsRegistrationScreenLambda15(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda18(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda21(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda24(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda27(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda30(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda33(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda36(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda39(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda42(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda45(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda48(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda51(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda54(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda57(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda60(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda63(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda66(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda69(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda72(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda75(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda78(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda81(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda84(state: MutableState<String>): String = state.value

private fun accountsRegistrationScreenLambda87(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

// Asks the server for the next shop code and stores it on the main thread when it is not blank.
private fun accountsRegistrationScreenFetchNextCode(gate: Gate, state: MutableState<String>) {
    gate.run {
        val s = Api.get("get_next_shop_code.php")
        // A reply that is not valid JSON gives null here instead of throwing, so every lookup
        // below falls through and the code ends up empty.
        val j = runCatching { JSONObject(s) }.getOrNull()
        // Keys are tried in order: "shop_code", then "code", each skipped when blank, then
        // "next_code" taken as is. For example, {"shop_code":"","code":"S12"} yields "S12", and a
        // reply with none of the keys yields "".
        val code = j?.optString("shop_code")?.takeIf { it.isNotBlank() } ?: j?.optString("code")?.takeIf { it.isNotBlank() } ?: j?.opt("next_code")?.toString() ?: ""
        // The result is handed to the main looper so the Compose state is touched from the main
        // thread. A blank code is dropped, so a failed or empty reply never reaches
        // accountsRegistrationScreenLambda46.
        Handler(Looper.getMainLooper()).post { if (code.isNotBlank()) { accountsRegistrationScreenLambda46(state, code) } }
        ""
    }
}
