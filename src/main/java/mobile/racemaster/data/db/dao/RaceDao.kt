/*
 * Declares reads and writes on races: inserting, finding by id or label, and observing one or all.
 * It also declares small updates that step each mode's split counter and the race's line counter,
 * set or clear a mode's start and stop times, reset a mode, and edit the race's details.
 */
package mobile.racemaster.data.db.dao

import kotlinx.coroutines.flow.Flow
import mobile.racemaster.data.db.entity.RaceEntity

/** Races and their per-mode counters; RaceDao_Impl holds the SQL. */
interface RaceDao {
    /**
     * Returns the new row's id.
     */
    suspend fun insert(race: RaceEntity): Long
    suspend fun getById(id: Long): RaceEntity?
    fun observeById(id: Long): Flow<RaceEntity?>
    fun observeAll(): Flow<List<RaceEntity>>
    suspend fun getByLabel(label: String): RaceEntity?
    suspend fun deleteById(id: Long)
    suspend fun incrementTimeCounter(raceId: Long)
    suspend fun decrementTimeCounter(raceId: Long)
    suspend fun incrementBibsCounter(raceId: Long)
    suspend fun decrementBibsCounter(raceId: Long)
    suspend fun setTimeModeStartedAt(raceId: Long, startedAtMillis: Long)
    suspend fun setTimeModeStoppedAt(raceId: Long, stoppedAtMillis: Long)
    suspend fun clearTimeModeStartedAt(raceId: Long)
    suspend fun clearTimeModeStoppedAt(raceId: Long)
    suspend fun resetTimeMode(raceId: Long)
    suspend fun setBibsModeStartedAt(raceId: Long, startedAtMillis: Long)
    suspend fun setBibsModeStoppedAt(raceId: Long, stoppedAtMillis: Long)
    suspend fun clearBibsModeStoppedAt(raceId: Long)
    suspend fun resetBibsMode(raceId: Long)
    suspend fun incrementCpCounter(raceId: Long)
    suspend fun decrementCpCounter(raceId: Long)
    suspend fun setCpModeStoppedAt(raceId: Long, stoppedAtMillis: Long)
    suspend fun clearCpModeStoppedAt(raceId: Long)
    suspend fun setCpModeStartedAt(raceId: Long, startedAtMillis: Long)
    suspend fun resetCpMode(raceId: Long)
    /**
     * All modes of a race share its line numbers, so every history line of any mode steps this one
     * counter.
     */
    suspend fun incrementLineNumber(raceId: Long)
    /**
     * The range arguments are nullable, so a race may have no bib range at all.
     */
    suspend fun updateDetails(
        raceId: Long,
        name: String,
        course: String,
        location: String,
        label: String,
        bibsRangeStart: Int?,
        bibsRangeCount: Int?,
    )
}
