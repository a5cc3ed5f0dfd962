/*
 * Keeps a live view of whether the configured sync server answers. startPolling follows the server
 * URL flow and, for each new non-blank URL, loops through MuleSyncClient.ping. Each outcome is
 * mapped by statusFor and written into one StateFlow that every reader observes. The state is
 * written only from the polling coroutine.
 */
package mobile.racemaster.data.mule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/** The sync server's status as last seen. */
data class ServerStatusState(
    val status: ServerStatus = ServerStatus.UNKNOWN,
)

/** Pings the stored server every [pollIntervalMillis] and publishes what it found. */
class ServerStatusRepository(
    private val client: MuleSyncClient,
    private val pollIntervalMillis: Long = 5_000,
) {
    /**
     * Starts at UNKNOWN, so readers see UNKNOWN before the first ping completes.
     */
    private val _state = MutableStateFlow(ServerStatusState())
    val state: StateFlow<ServerStatusState> = _state.asStateFlow()

    /**
     * Polls in [scope] for as long as it lives: UNKNOWN while [baseUrl] is null, otherwise one
     * ping now and one every interval; a new URL restarts the loop.
     */
    fun startPolling(scope: CoroutineScope, baseUrl: Flow<String?>) {
        scope.launch {
            // distinctUntilChanged means a repeat of the same URL does not restart the loop.
            // collectLatest cancels the running loop, whether it is in ping or in delay, as soon
            // as a different URL arrives.
            baseUrl.distinctUntilChanged().collectLatest { url ->
                if (url.isNullOrBlank()) {
                    // A null or blank URL resets the state to UNKNOWN and then waits for the next
                    // URL.
                    _state.value = ServerStatusState()
                    return@collectLatest
                }
                while (true) {
                    val outcome = client.ping(url)
                    // ping turns a cancelled request into Unreachable; a cancelled loop
                    // publishes nothing.
                    currentCoroutineContext().ensureActive()
                    _state.value = ServerStatusState(statusFor(outcome))
                    // The wait starts after the ping returns, so each period is the ping time plus
                    // 5,000 ms by default.
                    delay(pollIntervalMillis)
                }
            }
        }
    }
}

/** ONLINE for 200 with ok true, OFFLINE when unreachable, INVALID for any other answer. */
fun statusFor(outcome: PingOutcome): ServerStatus = when (outcome) {
    // No answer at all counts as OFFLINE; any answer that is not 200 with ok true counts as
    // INVALID.
    PingOutcome.Unreachable -> ServerStatus.OFFLINE
    is PingOutcome.Responded ->
        if (outcome.statusCode == 200 && outcome.pong == true) {
            ServerStatus.ONLINE
        } else {
            ServerStatus.INVALID
        }
}
