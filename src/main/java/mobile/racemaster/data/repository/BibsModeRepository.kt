/*
 * Binds the shared entry-log engine to the bibs mode. The engine does the history work for
 * HistoryMode.BIBS and reaches the race's mode-specific columns only through the EntryLogColumns
 * adapter below. The adapter reads straight off a RaceEntity snapshot and sends every write to the
 * matching bibs-mode RaceDao call by race id, so one engine serves each mode that supplies its own
 * adapter.
 */
package mobile.racemaster.data.repository

import mobile.racemaster.data.db.dao.HistoryLineDao
import mobile.racemaster.data.db.dao.LineSyncDao
import mobile.racemaster.data.db.dao.RaceDao
import mobile.racemaster.data.db.entity.HistoryMode
import mobile.racemaster.data.db.entity.RaceEntity

/** The bibs mode's history (mode BIBS) of a race: bib numbers in finishing order. */
class BibsModeRepository(
    raceDao: RaceDao,
    historyLineDao: HistoryLineDao,
    lineSyncDao: LineSyncDao,
) : EntryLogModeEngine(
    raceDao,
    historyLineDao,
    lineSyncDao,
    HistoryMode.BIBS,
    BibsModeColumns(raceDao),
)

/** The race's bibs-mode columns: bibsModeNextSplit and the bibs mode's start and stop. */
private class BibsModeColumns(private val raceDao: RaceDao) : EntryLogColumns {
    /**
     * Read from the race object passed in, not from the database, so it shows the row as it was
     * when fetched.
     */
    override fun nextSplitOf(race: RaceEntity): Int = race.bibsModeNextSplit
    /**
     * Counter changes go through the DAO by id, not by rewriting the race object.
     */
    override suspend fun incrementCounter(raceId: Long) = raceDao.incrementBibsCounter(raceId)
    override suspend fun decrementCounter(raceId: Long) = raceDao.decrementBibsCounter(raceId)
    override fun stoppedAtOf(race: RaceEntity): Long? = race.bibsModeStoppedAtMillis
    override suspend fun setStoppedAt(raceId: Long, stoppedAtMillis: Long) =
        raceDao.setBibsModeStoppedAt(raceId, stoppedAtMillis)
    override suspend fun clearStoppedAt(raceId: Long) = raceDao.clearBibsModeStoppedAt(raceId)
    /**
     * What a reset clears is decided by resetBibsMode in the DAO.
     */
    override suspend fun resetCounters(raceId: Long) = raceDao.resetBibsMode(raceId)
    /**
     * Null means the bibs mode has not been started for this race.
     */
    override fun startedAtOf(race: RaceEntity): Long? = race.bibsModeStartedAtMillis
    override suspend fun setStartedAt(raceId: Long, startedAtMillis: Long) =
        raceDao.setBibsModeStartedAt(raceId, startedAtMillis)
}
