/*
 * Defines the JSON bodies exchanged with the sync server: the login request, the ping answer and
 * the per-record upload. It also holds the sealed result of a ping and a few helpers for talking
 * to the server. encodePathSegment runs form encoding first and then turns its "+" into "%20".
 * Because a literal plus is already escaped by then, only spaces end up as %20: "Race 1+2" becomes
 * "Race+1%2B2" and then "Race%201%2B2".
 */
package mobile.racemaster.data.mule

import java.net.URLEncoder
import kotlinx.serialization.Serializable

/** Body of POST /api/auth/login. */
@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
)

/** Body of a 200 answer to GET /api/ping. */
@Serializable
data class PingResponseBody(
    val ok: Boolean,
)

/** What a ping of the server came to. */
sealed interface PingOutcome {
    /** The request itself failed: no connection, no answer. */
    data object Unreachable : PingOutcome

    /** The server answered [statusCode]; [pong] is the body's `ok` on 200, else null. */
    data class Responded(val statusCode: Int, val pong: Boolean?) : PingOutcome
}

/** One record as the server takes it in POST /api/mobile/{raceLabel}. */
@Serializable
data class ServerSyncRecord(
    val recordUuid: String,
    val lineNumber: Long,
    val mode: String,
    val action: String,
    val bibNumber: String? = null,
    val splitNumber: Int? = null,
    val splitTime: String? = null,
    val refLineNumber: Long? = null,
    val note: String? = null,
    val timestampMillis: Long,
)

/**
 * Copies every field unchanged into the wire type. A field added to SyncRecord is left out of the
 * upload until it is also added to ServerSyncRecord and copied here.
 */
fun toServerSyncRecord(record: SyncRecord): ServerSyncRecord = ServerSyncRecord(
    recordUuid = record.recordUuid,
    lineNumber = record.lineNumber,
    mode = record.mode,
    action = record.action,
    bibNumber = record.bibNumber,
    splitNumber = record.splitNumber,
    splitTime = record.splitTime,
    refLineNumber = record.refLineNumber,
    note = record.note,
    timestampMillis = record.timestampMillis,
)

/** A race label as one URL path segment: every reserved character, and spaces, percent-encoded. */
fun encodePathSegment(segment: String): String =
    URLEncoder.encode(segment, "UTF-8").replace("+", "%20")

/** The larger of two optional values; null only when both are. */
fun maxOfNullable(a: Long?, b: Long?): Long? = when {
    /**
     * Example: a = null and b = 7 gives 7; when both are null this branch returns null.
     */
    a == null -> b
    b == null -> a
    else -> maxOf(a, b)
}
