/*
 * State and actions behind the bibs and checkpoint entry-log screens. The active race id selects a
 * race; the race, the mode's current segment and its sync data are combined into a RaceContext,
 * and that context is folded into display rows. The buttons' writes read the race id from the
 * latest uiState value, so they do nothing, or return a refusal, until a race is loaded and
 * accepted. The mode-specific behaviour lives in the EntryLogModeEngine passed in; the factory
 * picks the engine and the race filter from the app container.
 */
package mobile.racemaster.ui.components

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.db.entity.RaceEntity
import mobile.racemaster.data.db.entity.formatSplitRef
import mobile.racemaster.data.repository.EntryLogModeEngine
import mobile.racemaster.data.repository.NON_EDITABLE_ROOT_ACTIONS
import mobile.racemaster.data.repository.findDuplicateSplitRefsOfLines
import mobile.racemaster.data.repository.foldLatestVisible
import mobile.racemaster.data.repository.lineSyncState
import mobile.racemaster.data.repository.linesWithAnySync
import mobile.racemaster.data.repository.syncedTargetNamesByLine
import mobile.racemaster.data.repository.undoTargetOf
import mobile.racemaster.di.AppContainer
import mobile.racemaster.di.appContainer
import mobile.racemaster.ui.bibsmode.displayName
import mobile.racemaster.ui.cpmode.RaceContext

/**
 * The view model of the bibs and checkpoint screens: the active race (if [acceptsRace] takes it)
 * with the folded current segment of [engine]'s mode, and the writes of the screen's buttons.
 */
internal class EntryLogModeViewModel(
    activeRaceId: Flow<Long?>,
    observeRace: (Long) -> Flow<RaceEntity?>,
    private val engine: EntryLogModeEngine,
    acceptsRace: (RaceEntity) -> Boolean,
) : ViewModel() {

    /** Null until the settings and the database have answered. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val uiState: StateFlow<EntryLogModeUiState?> = activeRaceId
        .flatMapLatest { raceId ->
            if (raceId == null) {
                // No active race gives an empty context: no entries, zero unsynced, no last sync
                // time and no synced lines.
                return@flatMapLatest flowOf(
                    RaceContext(null, emptyList(), 0, null, emptySet()) to emptyMap(),
                )
            }
            // combine emits again whenever any of the five sources emits. flatMapLatest cancels
            // this combine when the active race id changes, so rows of the old race never mix with
            // the new one.
            combine(
                observeRace(raceId),
                engine.observeCurrentSegment(raceId),
                engine.observeUnsyncedCount(raceId),
                engine.observeLastSyncedAtMillis(raceId),
                engine.observeLineSyncs(raceId),
            ) { race, entries, unsynced, lastSynced, syncs ->
                val context = RaceContext(
                    race?.takeIf(acceptsRace),
                    entries,
                    unsynced,
                    lastSynced,
                    linesWithAnySync(syncs),
                )
                // The per-line target names ride alongside the context, because RaceContext keeps
                // only the set of line numbers that have any sync.
                context to syncedTargetNamesByLine(syncs)
            }
        }
        .map { (context, syncedTo) -> uiStateOf(context, syncedTo) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Builds what the screen shows from the context: the visible rows, their times since the clock
     * start, duplicate marks, sync states, and the clock and undo flags.
     */
    private fun uiStateOf(
        context: RaceContext,
        syncedTo: Map<Long, List<String>>,
    ): EntryLogModeUiState {
        // startedAt is null while the mode's clock has not been started on this race, and also
        // when there is no race.
        val startedAt = context.race?.let(engine::startedAtOf)
        val byLineNumber = context.entries.associateBy { it.lineNumber }
        // Lines are folded by line number, by the line each one refers to, and by whether it is an
        // undo, to get the visible lines.
        val visible = foldLatestVisible(
            context.entries,
            { it.lineNumber },
            { it.refLineNumber },
            { it.action == HistoryAction.UNDO },
        )
        // The result is keyed by line id, and each key lists the split refs that clash with that
        // line.
        val duplicates = findDuplicateSplitRefsOfLines(context.entries)
        val rows = visible.map { line ->
            // An edited entry keeps the time of the line it replaces.
            val recordedAt = byLineNumber[line.refLineNumber ?: line.lineNumber]?.timestampMillis
                ?: line.timestampMillis
            val dupRefs = duplicates[line.id].orEmpty()
            val dupMark =
                if (dupRefs.isEmpty()) ""
                else dupRefs.joinToString(", ", " (also ", ")", transform = ::formatSplitRef)
            EntryLogRow(
                line = line,
                elapsedMillis = recordedAt - (startedAt ?: recordedAt),
                label = listOfNotNull(line.action.displayName(), line.bibNumber)
                    .joinToString(" ") + dupMark,
                syncState = lineSyncState(
                    line.syncedAtMillis,
                    line.lineNumber in context.linesWithAnySync,
                ),
                syncedToLabel = syncedTo[line.lineNumber]?.joinToString(", "),
                editable = line.action !in NON_EDITABLE_ROOT_ACTIONS,
            )
        }
        return EntryLogModeUiState(
            context = context,
            rows = rows,
            canUndo = undoTargetOf(visible) != null,
            started = startedAt != null,
            stopped = context.race?.let(engine::stoppedAtOf) != null,
        )
    }

    /** Records the bib typed as [bibText] with [action]; returns why it was refused, or null. */
    suspend fun record(action: HistoryAction, bibText: String): String? {
        // The race id comes from the last published state, so a null state or a missing or
        // rejected race refuses before the engine is called.
        val raceId = uiState.value?.context?.race?.id ?: return "No active race"
        // Surrounding spaces are trimmed first: " 42 " becomes 42, while "4a" or an empty field
        // passes null to the engine.
        return engine.recordEntry(raceId, action, bibText.trim().toIntOrNull())
    }

    fun stop() = onRace(engine::stop)

    fun reset() = onRace(engine::reset)

    fun undoLast() = onRace(engine::undoLast)

    /**
     * With no race it returns silently. The write runs in viewModelScope, so it continues after
     * the screen leaves and stops only when the view model is cleared.
     */
    private fun onRace(write: suspend (Long) -> Unit) {
        val raceId = uiState.value?.context?.race?.id ?: return
        viewModelScope.launch { write(raceId) }
    }

    companion object {
        /**
         * acceptsRace defaults to accepting every race, which is what bibs mode relies on.
         */
        fun factory(
            engineOf: (AppContainer) -> EntryLogModeEngine,
            acceptsRace: (RaceEntity) -> Boolean = { true },
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val c = appContainer()
                EntryLogModeViewModel(
                    c.settingsRepository.activeRaceId,
                    c.raceRepository::observeRace,
                    engineOf(c),
                    acceptsRace,
                )
            }
        }
    }
}
