/*
 * Binds the shared entry-log engine to the checkpoint mode, HistoryMode.CP. The private adapter
 * maps each column hook of the engine to the race's cp-mode fields when reading. Writes go to the
 * cp-specific RaceDao calls, so checkpoint and bibs logs keep separate counters and start and stop
 * times on the same race row.
 */
package mobile.racemaster.data.repository

import mobile.racemaster.data.db.dao.HistoryLineDao
import mobile.racemaster.data.db.dao.LineSyncDao
import mobile.racemaster.data.db.dao.RaceDao
import mobile.racemaster.data.db.entity.HistoryMode
import mobile.racemaster.data.db.entity.RaceEntity

/** The checkpoint mode's history (mode CP) of a race: bibs passing the checkpoint. */
class CpModeRepository(
    raceDao: RaceDao,
    historyLineDao: HistoryLineDao,
    lineSyncDao: LineSyncDao,
) : EntryLogModeEngine(raceDao, historyLineDao, lineSyncDao, HistoryMode.CP, CpModeColumns(raceDao))

/** The race's checkpoint-mode columns: cpModeNextSplit and the checkpoint mode's start and stop. */
private class CpModeColumns(private val raceDao: RaceDao) : EntryLogColumns {
    /**
     * Taken from the snapshot passed in, so a counter change made since that read is not
     * reflected.
     */
    override fun nextSplitOf(race: RaceEntity): Int = race.cpModeNextSplit
    /**
     * Moves the counter in the database by race id; the race object already held is not updated.
     */
    override suspend fun incrementCounter(raceId: Long) = raceDao.incrementCpCounter(raceId)
    override suspend fun decrementCounter(raceId: Long) = raceDao.decrementCpCounter(raceId)
    override fun stoppedAtOf(race: RaceEntity): Long? = race.cpModeStoppedAtMillis
    override suspend fun setStoppedAt(raceId: Long, stoppedAtMillis: Long) =
        raceDao.setCpModeStoppedAt(raceId, stoppedAtMillis)
    override suspend fun clearStoppedAt(raceId: Long) = raceDao.clearCpModeStoppedAt(raceId)
    /**
     * Delegates the whole reset to resetCpMode, so the set of columns it clears lives in the DAO.
     */
    override suspend fun resetCounters(raceId: Long) = raceDao.resetCpMode(raceId)
    /**
     * Null while the checkpoint mode has no recorded start.
     */
    override fun startedAtOf(race: RaceEntity): Long? = race.cpModeStartedAtMillis
    override suspend fun setStartedAt(raceId: Long, startedAtMillis: Long) =
        raceDao.setCpModeStartedAt(raceId, startedAtMillis)
}
