/*
 * Declares the serializable record carried between timing phones, mules and the server, with
 * action and mode kept as plain strings. toHistoryAction turns the stored action string back into
 * the enum.
 */
package mobile.racemaster.data.mule

import kotlinx.serialization.Serializable
import mobile.racemaster.data.db.entity.HistoryAction

/**
 * One history line as it travels from a timing phone to a mule and on to the server. The
 * action and mode are HistoryAction / HistoryMode names; bibNumber is text as the server keeps
 * it; splitTime ("HH:MM:SS.cc", elapsed since the clock started) is set on time-mode records.
 */
@Serializable
data class SyncRecord(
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
 * valueOf throws IllegalArgumentException for a name that matches no constant, and the match is
 * case-sensitive.
 */
fun SyncRecord.toHistoryAction(): HistoryAction = HistoryAction.valueOf(action)
