package mobile.racemaster.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mobile.racemaster.data.db.dao.HistoryLineDao
import mobile.racemaster.data.db.dao.LineSyncDao
import mobile.racemaster.data.db.dao.RaceDao
import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.db.entity.HistoryLineEntity
import mobile.racemaster.data.db.entity.HistoryMode
import mobile.racemaster.data.db.entity.LineSyncEntity
import mobile.racemaster.data.db.entity.RaceEntity

/** The time mode's history (mode TIME) of a race: its clock, splits and their sync state. */
class TimeModeRepository(
    private val raceDao: RaceDao,
    private val historyLineDao: HistoryLineDao,
    private val lineSyncDao: LineSyncDao,
) {
    private val progress: ModeProgressColumns = TimeModeProgressColumns(raceDao)

    /**
     * Each action reads the race, appends a line and moves a column; one at a time, so two quick
     * taps cannot take the same line or split number.
     */
    private val writeLock = Mutex()

    /** How many of the race's time lines no server has confirmed yet. */
    fun observeUnsyncedCount(raceId: Long): Flow<Int> =
        historyLineDao.observeUnsyncedCountForRace(raceId, HistoryMode.TIME)

    /** When a server last confirmed one of the race's time lines; null if none has. */
    fun observeLastSyncedAtMillis(raceId: Long): Flow<Long?> =
        historyLineDao.observeLastSyncedAtMillis(raceId, HistoryMode.TIME)

    /** The time lines since the last RESET, newest first, as stored (not folded). */
    fun observeCurrentSegment(raceId: Long): Flow<List<HistoryLineEntity>> =
        historyLineDao.observeCurrentSegment(raceId, HistoryMode.TIME, HistoryAction.RESET)

    /** Who has taken which of the race's lines (mules and servers). */
    fun observeLineSyncs(raceId: Long): Flow<List<LineSyncEntity>> =
        lineSyncDao.observeForRace(raceId)

    suspend fun getLine(lineId: Long): HistoryLineEntity? = historyLineDao.getById(lineId)

    suspend fun getLine(raceId: Long, lineNumber: Long): HistoryLineEntity? =
        historyLineDao.getByLineNumber(raceId, lineNumber)

    /** Starts the clock: a START line and the started time; nothing if it already runs. */
    suspend fun start(raceId: Long, nowMillis: Long = System.currentTimeMillis()) =
        write(raceId) { race ->
            if (race.timeModeStartedAtMillis != null) return@write
            append(raceId, HistoryAction.START, nowMillis)
            raceDao.setTimeModeStartedAt(raceId, nowMillis)
        }

    /** A SPLIT line with the next split number, which then moves on; only while the clock runs. */
    suspend fun split(raceId: Long, nowMillis: Long = System.currentTimeMillis()) =
        write(raceId) { race ->
            if (!race.isTimeClockRunning()) return@write
            append(raceId, HistoryAction.SPLIT, nowMillis, splitNumber = progress.nextSplitOf(race))
            progress.incrementCounter(raceId)
        }

    /** Holds the clock: a STOP line and the stopped time; only while the clock runs. */
    suspend fun stop(raceId: Long, nowMillis: Long = System.currentTimeMillis()) =
        write(raceId) { race ->
            if (!race.isTimeClockRunning()) return@write
            append(raceId, HistoryAction.STOP, nowMillis)
            progress.setStoppedAt(raceId, nowMillis)
        }

    /** A RESET line begins a new segment; the counter and the clock go back to their start. */
    suspend fun reset(raceId: Long, nowMillis: Long = System.currentTimeMillis()) =
        write(raceId) {
            append(raceId, HistoryAction.RESET, nowMillis)
            progress.resetCounters(raceId)
        }

    /**
     * Takes back the newest visible line: an UNDO line names its row, and what that line moved
     * goes back (a split its counter, a stop its stopped time, a start its started time).
     */
    suspend fun undoLast(raceId: Long, nowMillis: Long = System.currentTimeMillis()) =
        write(raceId) {
            val last = undoableTimeLine(
                historyLineDao.getCurrentSegmentSnapshot(
                    raceId,
                    HistoryMode.TIME,
                    HistoryAction.RESET,
                ),
            ) ?: return@write
            append(
                raceId,
                HistoryAction.UNDO,
                nowMillis,
                refLineNumber = last.refLineNumber ?: last.lineNumber,
            )
            when (last.action) {
                HistoryAction.SPLIT -> progress.decrementCounter(raceId)
                HistoryAction.STOP -> progress.clearStoppedAt(raceId)
                HistoryAction.START -> raceDao.clearTimeModeStartedAt(raceId)
                else -> Unit
            }
        }

    /**
     * Gives the split shown by line [lineId] a new [note]: a SPLIT line with the same split
     * number that names the row's first line, so the fold shows it in that row.
     */
    suspend fun editSplit(
        lineId: Long,
        note: String?,
        nowMillis: Long = System.currentTimeMillis(),
    ) {
        val line = historyLineDao.getById(lineId)?.takeIf { isEditable(it.action) } ?: return
        write(line.raceId) {
            append(
                line.raceId,
                HistoryAction.SPLIT,
                nowMillis,
                splitNumber = line.splitNumber,
                refLineNumber = line.refLineNumber ?: line.lineNumber,
                note = note,
            )
        }
    }

    private suspend fun write(raceId: Long, block: suspend (RaceEntity) -> Unit) =
        writeLock.withLock { raceDao.getById(raceId)?.let { block(it) } }

    private suspend fun append(
        raceId: Long,
        action: HistoryAction,
        nowMillis: Long,
        splitNumber: Int? = null,
        refLineNumber: Long? = null,
        note: String? = null,
    ) {
        appendHistoryLine(
            raceDao,
            historyLineDao,
            raceId,
            HistoryMode.TIME,
            action,
            splitNumber = splitNumber,
            refLineNumber = refLineNumber,
            note = note,
            nowMillis = nowMillis,
        )
    }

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

        /** Whether a row of this action opens the split editor. */
        fun isEditable(action: HistoryAction): Boolean = action !in NON_EDITABLE_ROOT_ACTIONS
    }
}

/** The time mode's clock runs between its start and its stop. */
internal fun RaceEntity.isTimeClockRunning(): Boolean =
    timeModeStartedAtMillis != null && timeModeStoppedAtMillis == null

/** A segment's time lines as their rows show: the latest line of each row, newest row first. */
internal fun visibleTimeLines(lines: List<HistoryLineEntity>): List<HistoryLineEntity> =
    foldLatestVisible(lines, { it.lineNumber }, { it.refLineNumber }) {
        it.action == HistoryAction.UNDO
    }

/** The line Undo takes back: the newest visible one, but never the mode's MODE_START. */
internal fun undoableTimeLine(lines: List<HistoryLineEntity>): HistoryLineEntity? =
    visibleTimeLines(lines).firstOrNull()?.takeIf { it.action != HistoryAction.MODE_START }

/** The time mode's split counter and stopped time in `races`. */
internal class TimeModeProgressColumns(private val raceDao: RaceDao) : ModeProgressColumns {
    override fun nextSplitOf(race: RaceEntity): Int = race.timeModeNextSplit
    override suspend fun incrementCounter(raceId: Long) = raceDao.incrementTimeCounter(raceId)
    override suspend fun decrementCounter(raceId: Long) = raceDao.decrementTimeCounter(raceId)
    override fun stoppedAtOf(race: RaceEntity): Long? = race.timeModeStoppedAtMillis
    override suspend fun setStoppedAt(raceId: Long, stoppedAtMillis: Long) =
        raceDao.setTimeModeStoppedAt(raceId, stoppedAtMillis)
    override suspend fun clearStoppedAt(raceId: Long) = raceDao.clearTimeModeStoppedAt(raceId)
    override suspend fun resetCounters(raceId: Long) = raceDao.resetTimeMode(raceId)
}
