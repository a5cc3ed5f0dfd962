/*
 * Declares access to history lines. Flows re-emit as lines change, for the race screens and sync
 * status, and suspend calls serve single reads, appends, and marking lines synced by record uuid.
 */
package mobile.racemaster.data.db.dao

import kotlinx.coroutines.flow.Flow
import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.db.entity.HistoryLineEntity
import mobile.racemaster.data.db.entity.HistoryMode

/** The append-only history lines of all races; HistoryLineDao_Impl holds the SQL. */
interface HistoryLineDao {
    suspend fun insert(entry: HistoryLineEntity): Long
    fun observeAllForRace(raceId: Long): Flow<List<HistoryLineEntity>>

    /** The lines of one mode after its last [resetAction] line, newest first. */
    fun observeCurrentSegment(
        raceId: Long,
        mode: HistoryMode,
        resetAction: HistoryAction,
    ): Flow<List<HistoryLineEntity>>

    /**
     * A one-off read with the same arguments as observeCurrentSegment, for callers that need the
     * segment once rather than as a stream.
     */
    suspend fun getCurrentSegmentSnapshot(
        raceId: Long,
        mode: HistoryMode,
        resetAction: HistoryAction,
    ): List<HistoryLineEntity>

    suspend fun getById(id: Long): HistoryLineEntity?
    suspend fun getByLineNumber(raceId: Long, lineNumber: Long): HistoryLineEntity?
    suspend fun getSinceLineNumber(raceId: Long, sinceLineNumber: Long): List<HistoryLineEntity>
    fun observeUnsyncedCountForRace(raceId: Long, mode: HistoryMode): Flow<Int>
    fun observeLastSyncedAtMillis(raceId: Long, mode: HistoryMode): Flow<Long?>
    fun observeUnsyncedCountAcrossAllRaces(): Flow<Int>
    fun observeLastSyncedAtMillisAcrossAllRaces(): Flow<Long?>
    fun observeLastActivityAtMillis(raceId: Long): Flow<Long?>
    /**
     * Both take record uuids, the key a line carries when it leaves the phone, rather than row ids
     * or line numbers.
     */
    suspend fun getLineNumbersForUuids(recordUuids: List<String>): List<Long>
    suspend fun markSynced(recordUuids: List<String>, syncedAtMillis: Long)
}
