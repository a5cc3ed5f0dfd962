/*
 * Runs MuleSyncClient and ServerStatusRepository against the Python sync server on loopback. The
 * first test maps ping outcomes to statuses and follows the polled status as its URL flow is set,
 * the server dies and the URL is cleared. The second test logs in, pushes and reads the sync
 * status, then checks that a bad token and an unreachable server throw. The server process is
 * destroyed in finally blocks, so a failed assertion does not leave it running.
 */
package mobile.racemaster.data.mule

import io.ktor.client.plugins.ClientRequestException
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mobile.racemaster.startSyncServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MuleSyncClientTest {
    private val client = MuleSyncClient()

    @Test
    fun pingOutcomesMapToStatusAndPollingFollowsTheStoredUrl() = runBlocking<Unit> {
        val (server, url) = startSyncServerStandIn("mule", "secret")
        // Polling every 100 ms lets each status change arrive well within the 5 s waits.
        val repository = ServerStatusRepository(client, pollIntervalMillis = 100)
        val baseUrl = MutableStateFlow<String?>(null)
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            assertEquals(ServerStatus.ONLINE, statusFor(client.ping(url)))
            // An unknown path answers with Responded(404, null), and that outcome maps to INVALID,
            // as does Responded(200, false).
            assertEquals(PingOutcome.Responded(404, null), client.ping("$url/elsewhere"))
            assertEquals(ServerStatus.INVALID, statusFor(PingOutcome.Responded(404, null)))
            assertEquals(ServerStatus.INVALID, statusFor(PingOutcome.Responded(200, false)))
            // Polling starts while the URL is null, and the status stays UNKNOWN until a URL is
            // set.
            repository.startPolling(scope, baseUrl)
            assertEquals(ServerStatus.UNKNOWN, repository.state.value.status)
            baseUrl.value = url
            withTimeout(5_000) { repository.state.first { it.status == ServerStatus.ONLINE } }
            server.destroy()
            // Waiting for the process to exit ensures the next pings cannot reach it, so OFFLINE
            // is reached.
            server.waitFor()
            withTimeout(5_000) { repository.state.first { it.status == ServerStatus.OFFLINE } }
            assertEquals(PingOutcome.Unreachable, client.ping(url))
            baseUrl.value = null
            withTimeout(5_000) { repository.state.first { it.status == ServerStatus.UNKNOWN } }
        } finally {
            // Cancelling the scope stops the polling started at 627.
            scope.cancel()
            server.destroy()
        }
    }

    @Test
    fun refusedAndUnreachableCallsThrow() = runBlocking<Unit> {
        val (server, url) = startSyncServerStandIn("mule", "secret")
        try {
            val token = client.login(url, "mule", "secret").token
            val records = mapOf("phone-1" to listOf(SyncRecord("u1", 1, "TIME", "START", timestampMillis = 1)))
            // One record pushed for phone-1 counts as one added, and the status then reports 1 for
            // that phone.
            assertEquals(1, client.pushRecords(url, token, "Race 1/A", records).added)
            assertEquals(mapOf("phone-1" to 1L), client.getSyncStatus(url, token, "Race 1/A"))
            val refused = assertThrows(ClientRequestException::class.java) {
                // The inner runBlocking is needed because assertThrows takes a plain, non-suspend
                // block.
                runBlocking { client.pushRecords(url, "wrong-$token", "Race 1/A", records) }
            }
            // The bad token is refused with 401.
            assertEquals(401, refused.response.status.value)
        } finally {
            server.destroy()
            server.waitFor()
        }
        // The URL is reused after the server has stopped, so the login fails with an IOException.
        assertThrows(IOException::class.java) { runBlocking { client.login(url, "mule", "secret") } }
    }
}
