package mobile.racemaster.data.repository

import kotlinx.coroutines.flow.Flow
import mobile.racemaster.data.db.dao.HistoryLineDao
import mobile.racemaster.data.db.dao.LineSyncDao
import mobile.racemaster.data.db.dao.RaceDao
import mobile.racemaster.data.db.entity.HistoryMode

/** The checkpoint mode's history (mode CP) of a race: bibs passing the checkpoint. */
class CpModeRepository(
    private val raceDao: RaceDao,
    private val historyLineDao: HistoryLineDao,
    private val lineSyncDao: LineSyncDao,
) {
    /** How many of the race's checkpoint lines no server has confirmed yet. */
    fun observeUnsyncedCount(raceId: Long): Flow<Int> =
        historyLineDao.observeUnsyncedCountForRace(raceId, HistoryMode.CP)
}
