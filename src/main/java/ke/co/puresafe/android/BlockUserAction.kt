package ke.co.puresafe.android

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState

internal class BlockUserAction(
    private val gate: Gate,
    private val id: String,
    private val restrictRevision: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // The revision is bumped on the main thread once the
        // block request has completed.
        gate.run { Api.post("block_user.php", mapOf("userID" to id)).also { Handler(Looper.getMainLooper()).post { restrictRevision.value += 1 } } }
        // Every completed block bumps it, even repeats for the same
        // user, so observers see a new value each time.
    }
}
