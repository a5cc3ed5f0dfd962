/*
 * Declares the data a mule keeps about pulled records. It offers per-source summaries and
 * per-label activity for listing, reads by source and by line number for relaying, the unsynced
 * set for pushing, and marks for syncing, relaying confirmations and deleting a source.
 */
package mobile.racemaster.data.db.dao

import kotlinx.coroutines.flow.Flow
import mobile.racemaster.data.db.entity.PulledRecordEntity

/** One pulled (race label, device) pair, as the race history and the relay manifest list it. */
data class PulledSourceSummary(
    val sourceRaceLabel: String,
    val sourceDeviceId: String,
    val deviceName: String,
    val lastPulledAtMillis: Long,
    val lastLineNumber: Long,
)

/** The newest pull under one race label, from any device. */
data class RaceLabelActivity(
    val sourceRaceLabel: String,
    val lastTouchedAtMillis: Long,
)

/** Records that a mule pulled from timing phones; PulledRecordDao_Impl holds the SQL. */
interface PulledRecordDao {
    /** Records whose recordUuid is already stored are skipped. */
    suspend fun insertAll(records: List<PulledRecordEntity>)
    fun observeSourceSummaries(): Flow<List<PulledSourceSummary>>
    fun observeForSource(
        sourceRaceLabel: String,
        sourceDeviceId: String,
    ): Flow<List<PulledRecordEntity>>
    /**
     * Takes the device id before the race label, the reverse of observeForSource, so the two
     * string arguments are easy to swap without noticing.
     */
    suspend fun getRecordsSince(
        sourceDeviceId: String,
        sourceRaceLabel: String,
        sinceLineNumber: Long,
    ): List<PulledRecordEntity>
    suspend fun getUnsynced(): List<PulledRecordEntity>
    suspend fun getAll(): List<PulledRecordEntity>
    fun observeUnsyncedCount(): Flow<Int>
    fun observeLastSyncedAtMillis(): Flow<Long?>
    fun observeLastPulledAtMillis(): Flow<Long?>
    suspend fun getLastPulledLineNumber(sourceDeviceId: String, sourceRaceLabel: String): Long?
    suspend fun getUnrelayedSinkConfirmedRecordUuidsForSource(
        sourceDeviceId: String,
        sourceRaceLabel: String,
    ): List<String>
    fun observeLastTouchedByRaceLabel(): Flow<List<RaceLabelActivity>>
    suspend fun markSynced(recordUuids: List<String>, syncedAtMillis: Long, targetName: String?)
    suspend fun markConfirmationRelayed(recordUuids: List<String>, relayedAtMillis: Long)
    suspend fun deleteForSource(sourceRaceLabel: String, sourceDeviceId: String)
}
