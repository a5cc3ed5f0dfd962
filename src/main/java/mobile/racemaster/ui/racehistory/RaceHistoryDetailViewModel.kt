/*
 * Builds the read-only log of one race. archivedLines is a pure function over the lines and their
 * sync records. It works out each line's elapsed time by replaying the lines in lineNumber order,
 * finds duplicate bibs within each mode, and maps the sync records to a sync state and target
 * names per line. The view model combines the two DAO flows through it, so any change to either
 * one rebuilds the whole list.
 */
package mobile.racemaster.ui.racehistory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import mobile.racemaster.data.db.dao.HistoryLineDao
import mobile.racemaster.data.db.dao.LineSyncDao
import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.db.entity.HistoryLineEntity
import mobile.racemaster.data.db.entity.HistoryMode
import mobile.racemaster.data.db.entity.LineSyncEntity
import mobile.racemaster.data.db.entity.RaceEntity
import mobile.racemaster.data.repository.RaceRepository
import mobile.racemaster.data.repository.findDuplicateSplitRefsOfLines
import mobile.racemaster.data.repository.lineSyncState
import mobile.racemaster.data.repository.linesWithAnySync
import mobile.racemaster.data.repository.syncedTargetNamesByLine
import mobile.racemaster.di.appContainer

/**
 * Every line of a race's log, across its modes and in the order given, as read-only rows. A
 * line's elapsed time runs from its mode's last START before it that edits no line (0 without
 * one, and again after a RESET); duplicate bibs are looked for in each mode's log on its own,
 * segment by segment.
 */
internal fun archivedLines(
    lines: List<HistoryLineEntity>,
    lineSyncs: List<LineSyncEntity>,
): List<ArchivedHistoryLineUi> {
    // Both are looked up by lineNumber below, while duplicate refs and elapsed times are looked up
    // by line id.
    val anySync = linesWithAnySync(lineSyncs)
    val syncedTo = syncedTargetNamesByLine(lineSyncs)
    // Grouping by mode means a bib in one mode never counts as a duplicate of the same bib in
    // another. The per-mode results are merged into one map keyed by line id.
    val dupRefs = lines.groupBy { it.mode }.values
        .flatMap { findDuplicateSplitRefsOfLines(it).entries }
        .associate { it.key to it.value }
    // The current clock start of each mode during the replay below; a mode has no entry before its
    // first START and after a RESET.
    val clockStart = mutableMapOf<HistoryMode, Long>()
    // The replay needs lineNumber order, but the rows keep the input order. Example: START at 1000
    // ms and a split at 4500 ms give 3500; after a RESET the next split gives 0. A START line
    // itself gets 0, since its start is set before its value is computed.
    val elapsed = lines.sortedBy { it.lineNumber }.associate { line ->
        when (line.action) {
            // An edit of the clock line (with refLineNumber) keeps the clock's start.
            HistoryAction.START ->
                if (line.refLineNumber == null) clockStart[line.mode] = line.timestampMillis
            // A RESET line itself gets elapsed 0, because its mode's start is removed before its
            // value is computed.
            HistoryAction.RESET -> clockStart.remove(line.mode)
            else -> Unit
        }
        line.id to (clockStart[line.mode]?.let { line.timestampMillis - it } ?: 0L)
    }
    // Every line got an entry in elapsed during the replay, so getValue below finds one for each
    // line.
    return lines.map { line ->
        ArchivedHistoryLineUi(
            id = line.id,
            mode = line.mode,
            action = line.action,
            bibNumber = line.bibNumber,
            splitNumber = line.splitNumber,
            lineNumber = line.lineNumber,
            elapsedMillis = elapsed.getValue(line.id),
            note = line.note,
            dupSplitRefs = dupRefs[line.id].orEmpty(),
            timestampMillis = line.timestampMillis,
            syncState = lineSyncState(line.syncedAtMillis, line.lineNumber in anySync),
            isUndoMarker = line.action == HistoryAction.UNDO,
            editedFromLineNumber = line.refLineNumber,
            syncedTo = syncedTo[line.lineNumber].orEmpty(),
        )
    }
}

/** One race of the history with its whole log (newest line first) and the lines' sync state. */
class RaceHistoryDetailViewModel(
    raceId: Long,
    raceRepository: RaceRepository,
    historyLineDao: HistoryLineDao,
    lineSyncDao: LineSyncDao,
) : ViewModel() {

    /** Null until loaded, and after the race was deleted. */
    val race: StateFlow<RaceEntity?> = raceRepository.observeRace(raceId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * combine runs archivedLines again on every emission of either flow. WhileSubscribed(5_000)
     * keeps the sources collected for 5 s after the last collector leaves, so a configuration
     * change does not restart them.
     */
    val lines: StateFlow<List<ArchivedHistoryLineUi>> =
        combine(
            historyLineDao.observeAllForRace(raceId),
            lineSyncDao.observeForRace(raceId),
            ::archivedLines,
        ).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Builds the view model for one race; the DAOs come from the app container's database.
     */
    companion object {
        fun factory(raceId: Long): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val c = appContainer()
                RaceHistoryDetailViewModel(
                    raceId = raceId,
                    raceRepository = c.raceRepository,
                    historyLineDao = c.database.historyLineDao(),
                    lineSyncDao = c.database.lineSyncDao(),
                )
            }
        }
    }
}
