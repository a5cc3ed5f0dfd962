package mobile.racemaster.data.repository

import kotlinx.coroutines.flow.Flow
import mobile.racemaster.data.db.dao.HistoryLineDao
import mobile.racemaster.data.db.dao.LineSyncDao
import mobile.racemaster.data.db.dao.RaceDao
import mobile.racemaster.data.db.entity.HistoryMode

/** The bibs mode's history (mode BIBS) of a race: bib numbers in finishing order. */
class BibsModeRepository(
    private val raceDao: RaceDao,
    private val historyLineDao: HistoryLineDao,
    private val lineSyncDao: LineSyncDao,
) {
    /** How many of the race's bibs lines no server has confirmed yet. */
    fun observeUnsyncedCount(raceId: Long): Flow<Int> =
        historyLineDao.observeUnsyncedCountForRace(raceId, HistoryMode.BIBS)
}
