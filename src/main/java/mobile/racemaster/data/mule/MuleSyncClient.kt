package mobile.racemaster.data.mule

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * HTTP client for the mule sync API: login, ping, sync status and record upload.
 * An answer other than 2xx throws a ResponseException (ping excepted), e.g. 401 for a wrong token.
 */
class MuleSyncClient {
    private val client = HttpClient(Android) {
        expectSuccess = true
        install(ContentNegotiation) {
            json(
                Json {
                    ignoreUnknownKeys = true
                }
            )
        }
    }

    suspend fun login(baseUrl: String, username: String, password: String): LoginResponse {
        val url = "${baseUrl.trimEnd('/')}/api/auth/login"
        return client.post(url) {
            contentType(ContentType.Application.Json)
            setBody(LoginRequest(username = username, password = password))
        }.body()
    }

    /**
     * GET /api/ping.
     * `Unreachable` when the request itself fails. `Responded` carries the status code and,
     * on 200, the body's `ok` flag (null if the body could not be read).
     */
    suspend fun ping(baseUrl: String): PingOutcome = try {
        val url = "${baseUrl.trimEnd('/')}/api/ping"
        val response: HttpResponse = client.get(url) { expectSuccess = false }
        val code = response.status.value
        if (code != 200) {
            PingOutcome.Responded(statusCode = code, pong = null)
        } else {
            val pong = try {
                response.body<PingResponseBody>().ok
            } catch (_: Throwable) {
                null
            }
            PingOutcome.Responded(statusCode = code, pong = pong)
        }
    } catch (_: Exception) {
        PingOutcome.Unreachable
    }

    /**
     * GET `/api/mobile/{raceLabel}/status` with bearer auth; returns a map keyed by device.
     */
    suspend fun getSyncStatus(
        baseUrl: String,
        token: String,
        raceLabel: String,
    ): Map<String, Long> {
        val url = "${baseUrl.trimEnd('/')}/api/mobile/${encodePathSegment(raceLabel)}/status"
        return client.get(url) {
            bearerAuth(token)
        }.body()
    }

    suspend fun pushRecords(
        baseUrl: String,
        token: String,
        raceLabel: String,
        devices: Map<String, List<SyncRecord>>
    ): MobileSyncResponse {
        val url = "${baseUrl.trimEnd('/')}/api/mobile/${encodePathSegment(raceLabel)}"
        val body = MobileSyncPayload(
            devices = devices.mapValues { (_, records) -> records.map(::toServerSyncRecord) }
        )
        return client.post(url) {
            bearerAuth(token)
            contentType(ContentType.Application.Json)
            setBody(body)
        }.body()
    }

    fun close() {
        client.close()
    }
}
