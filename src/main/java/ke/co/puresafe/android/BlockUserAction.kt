package ke.co.puresafe.android

import androidx.compose.runtime.MutableState

                                    internal class BlockUserAction(
                                        private val gate: Gate,
                                        private val id: String,
                                        private val restrictRevision: MutableState<Int>,
                                    ) : () -> Unit { @Suppress("KotlinDeprecation") override fun invoke() {
                                                // The revision is bumped right after gate.run
                                                // returns.
                                                gate.run { Api.post("block_user.php", mapOf("userID" to id)) }
                                        // Every block bumps it, even repeats for the same user, so
                                        // observers see a new value each time.
                                        restrictRevision.value += 1
    }
}
