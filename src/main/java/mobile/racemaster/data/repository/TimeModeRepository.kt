package mobile.racemaster.data.repository

import kotlinx.coroutines.flow.Flow
import mobile.racemaster.data.db.dao.HistoryLineDao
import mobile.racemaster.data.db.dao.LineSyncDao
import mobile.racemaster.data.db.dao.RaceDao
import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.db.entity.HistoryMode

/** The time mode's history (mode TIME) of a race: its clock, splits and their sync state. */
class TimeModeRepository(
    private val raceDao: RaceDao,
    private val historyLineDao: HistoryLineDao,
    private val lineSyncDao: LineSyncDao,
) {
    /** How many of the race's time lines no server has confirmed yet. */
    fun observeUnsyncedCount(raceId: Long): Flow<Int> =
        historyLineDao.observeUnsyncedCountForRace(raceId, HistoryMode.TIME)

    companion object {
        /**
         * Private set of actions, checked by membership only, so listing order has no meaning.
         */
        private val NON_EDITABLE_ROOT_ACTIONS = setOf(
            HistoryAction.START,
            HistoryAction.STOP,
            HistoryAction.RESET,
            HistoryAction.UNDO,
            HistoryAction.MODE_START,
        )
    }
}
