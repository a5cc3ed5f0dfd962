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

/** 時計用の split 列番号。 */
const val CLOCK_SPLIT_NUMBER = 0

/** 編集対象として選択できない root 操作。 */
internal val NON_EDITABLE_ROOT_ACTIONS: Set<HistoryAction> = setOf(
    HistoryAction.STOP,
    HistoryAction.RESET,
    HistoryAction.UNDO,
    HistoryAction.MODE_START,
)

/** split を含まないアクション。 */
internal val NO_SPLIT_ACTIONS: Set<HistoryAction> = setOf(
    HistoryAction.RETIRE,
    HistoryAction.STOP,
)

/** The actions an entry may take in the entry editor. */
val ENTRY_ACTIONS: List<HistoryAction> = listOf(HistoryAction.BIB, HistoryAction.RETIRE)

/**
 * A mode's progress columns plus when the mode started on the race: its first entry sets the
 * start (and writes MODE_START), its reset clears it.
 */
interface EntryLogColumns : ModeProgressColumns {
    fun startedAtOf(race: RaceEntity): Long?
    suspend fun setStartedAt(raceId: Long, startedAtMillis: Long)
}

/**
 * Why [bib] may not be recorded, or null when it may: it must be a whole number and, when the
 * race has a bib range ([rangeStart] … [rangeStart] + [rangeCount] − 1), inside it.
 */
fun bibError(bib: Int?, rangeStart: Int?, rangeCount: Int?): String? = when {
    bib == null || bib < 0 -> "Enter a bib number"
    rangeStart != null && rangeCount != null && bib !in rangeStart until rangeStart + rangeCount ->
        "Bib must be between $rangeStart and ${rangeStart + rangeCount - 1}"
    else -> null
}

/**
 * The line that Undo last takes back from the folded segment [visible] (newest first): the newest
 * entry or stop. The mode start and the clock line, which come first in a segment, stay.
 */
fun undoTargetOf(visible: List<HistoryLineEntity>): HistoryLineEntity? =
    visible.firstOrNull()?.takeIf {
        it.action != HistoryAction.MODE_START && it.action != HistoryAction.START
    }

/**
 * The entry log that bibs and checkpoint modes keep for a race: append-only lines of [mode],
 * counted through [columns]. A segment's first entry starts the mode (MODE_START) and its clock
 * (START, split [CLOCK_SPLIT_NUMBER]); each entry not in [NO_SPLIT_ACTIONS] takes the next split
 * number; Stop holds the clock, Reset begins a new segment, Undo last takes back the newest entry
 * or stop, and an edit is a new line naming the line it changes. Writes are serialized, so two
 * quick entries never take the same split number.
 */
open class EntryLogModeEngine(
    private val raceDao: RaceDao,
    private val historyLineDao: HistoryLineDao,
    private val lineSyncDao: LineSyncDao,
    private val mode: HistoryMode,
    private val columns: EntryLogColumns,
) {
    private val writeLock = Mutex()

    /** The lines after the mode's last reset, newest first. */
    fun observeCurrentSegment(raceId: Long): Flow<List<HistoryLineEntity>> =
        historyLineDao.observeCurrentSegment(raceId, mode, HistoryAction.RESET)

    /** How many of the race's lines of this mode no server has confirmed yet. */
    fun observeUnsyncedCount(raceId: Long): Flow<Int> =
        historyLineDao.observeUnsyncedCountForRace(raceId, mode)

    fun observeLastSyncedAtMillis(raceId: Long): Flow<Long?> =
        historyLineDao.observeLastSyncedAtMillis(raceId, mode)

    fun observeLineSyncs(raceId: Long): Flow<List<LineSyncEntity>> =
        lineSyncDao.observeForRace(raceId)

    suspend fun getEntry(entryId: Long): HistoryLineEntity? = historyLineDao.getById(entryId)

    fun startedAtOf(race: RaceEntity): Long? = columns.startedAtOf(race)

    fun stoppedAtOf(race: RaceEntity): Long? = columns.stoppedAtOf(race)

    /**
     * Records [bib] with [action] (BIB or RETIRE); returns why it was refused (nothing is then
     * written), or null.
     */
    suspend fun recordEntry(raceId: Long, action: HistoryAction, bib: Int?): String? {
        writeLock.withLock {
            val race = raceDao.getById(raceId) ?: return "No active race"
            bibError(bib, race.bibsRangeStart, race.bibsRangeCount)?.let { return it }
            if (columns.stoppedAtOf(race) != null) return "Stopped: reset to record again"
            if (columns.startedAtOf(race) == null) {
                val now = System.currentTimeMillis()
                columns.setStartedAt(raceId, now)
                append(raceId, HistoryAction.MODE_START, nowMillis = now)
                append(
                    raceId,
                    HistoryAction.START,
                    splitNumber = CLOCK_SPLIT_NUMBER,
                    nowMillis = now,
                )
            }
            append(raceId, action, bib, takeSplit(race, action))
            return null
        }
    }

    /** Holds the clock of a started, running segment. */
    suspend fun stop(raceId: Long) {
        writeLock.withLock {
            val race = raceDao.getById(raceId) ?: return
            if (columns.startedAtOf(race) == null || columns.stoppedAtOf(race) != null) return
            val line = append(raceId, HistoryAction.STOP) ?: return
            columns.setStoppedAt(raceId, line.timestampMillis)
        }
    }

    /** Begins a new segment: a RESET line, then the mode's counter, start and stop cleared. */
    suspend fun reset(raceId: Long) {
        writeLock.withLock {
            append(raceId, HistoryAction.RESET) ?: return
            columns.resetCounters(raceId)
        }
    }

    /**
     * Takes back [undoTargetOf] the current segment. Undoing a stop lets the clock run again;
     * undoing the newest split number gives it back to the counter.
     */
    suspend fun undoLast(raceId: Long) {
        writeLock.withLock {
            val race = raceDao.getById(raceId) ?: return
            val segment =
                historyLineDao.getCurrentSegmentSnapshot(raceId, mode, HistoryAction.RESET)
            val visible = foldLatestVisible(segment, { it.lineNumber }, { it.refLineNumber }) {
                it.action == HistoryAction.UNDO
            }
            val target = undoTargetOf(visible) ?: return
            val key = target.refLineNumber ?: target.lineNumber
            append(raceId, HistoryAction.UNDO, target.bibNumber, target.splitNumber, key)
            if (target.action == HistoryAction.STOP) {
                columns.clearStoppedAt(raceId)
            } else if (target.splitNumber == columns.nextSplitOf(race) - 1) {
                columns.decrementCounter(raceId)
            }
        }
    }

    /**
     * Appends an edit of [entry] with [bib], [action] and [note]. The entry keeps its split number
     * unless [action] takes none; one that had none takes the next.
     */
    suspend fun saveEdit(
        entry: HistoryLineEntity,
        bib: Int?,
        action: HistoryAction,
        note: String?,
    ) {
        writeLock.withLock {
            val race = raceDao.getById(entry.raceId) ?: return
            val split = entry.splitNumber.takeIf { action !in NO_SPLIT_ACTIONS }
                ?: takeSplit(race, action)
            append(entry.raceId, action, bib, split, entry.refLineNumber ?: entry.lineNumber, note)
        }
    }

    /**
     * The next split number for [action] (moving the counter on), or null for an action without.
     */
    private suspend fun takeSplit(race: RaceEntity, action: HistoryAction): Int? =
        if (action in NO_SPLIT_ACTIONS) {
            null
        } else {
            columns.nextSplitOf(race).also { columns.incrementCounter(race.id) }
        }

    private suspend fun append(
        raceId: Long,
        action: HistoryAction,
        bib: Int? = null,
        splitNumber: Int? = null,
        refLineNumber: Long? = null,
        note: String? = null,
        nowMillis: Long = System.currentTimeMillis(),
    ): HistoryLineEntity? = appendHistoryLine(
        raceDao,
        historyLineDao,
        raceId,
        mode,
        action,
        bib,
        splitNumber,
        refLineNumber,
        note,
        nowMillis,
    )
}
