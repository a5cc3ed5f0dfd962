/*
 * Builds TimeModeUiState by following the active race id from settings. flatMapLatest cancels the
 * old pipeline on each id change and combines five flows for the new race: the race, the
 * current-segment lines, the line syncs, the unsynced count and the last sync time. Each combined
 * emission turns the visible lines into TimeSplitRowUi values and sets canUndo. stateIn holds the
 * latest state in viewModelScope and keeps the upstream for 5 s after the last subscriber. Every
 * action goes through act, which takes the race id from the current state value and launches the
 * repository call.
 */
package mobile.racemaster.ui.timemode

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import mobile.racemaster.data.repository.RaceRepository
import mobile.racemaster.data.repository.TimeModeRepository
import mobile.racemaster.data.repository.lineSyncState
import mobile.racemaster.data.repository.linesWithAnySync
import mobile.racemaster.data.repository.syncedTargetNamesByLine
import mobile.racemaster.data.repository.undoableTimeLine
import mobile.racemaster.data.repository.visibleTimeLines
import mobile.racemaster.data.settings.SettingsRepository
import mobile.racemaster.di.appContainer

/** The active race's clock and current segment, and the actions on them. */
@OptIn(ExperimentalCoroutinesApi::class)
class TimeModeViewModel(
    settingsRepository: SettingsRepository,
    raceRepository: RaceRepository,
    private val timeModeRepository: TimeModeRepository,
) : ViewModel() {

    /**
     * A null id emits a loaded state with no race, which the screen turns into its New race
     * button.
     */
    val uiState: StateFlow<TimeModeUiState> = settingsRepository.activeRaceId
        .flatMapLatest { raceId ->
            if (raceId == null) return@flatMapLatest flowOf(TimeModeUiState(loaded = true))
            // combine emits only after all five flows have produced a value, so until then the
            // state stays at its default with loaded false.
            combine(
                raceRepository.observeRace(raceId),
                timeModeRepository.observeCurrentSegment(raceId),
                timeModeRepository.observeLineSyncs(raceId),
                timeModeRepository.observeUnsyncedCount(raceId),
                timeModeRepository.observeLastSyncedAtMillis(raceId),
            ) { race, lines, syncs, unsynced, lastSynced ->
                // An edited row keeps the time of the line it began as, so times come from there.
                val timeOfLine = lines.associate { it.lineNumber to it.timestampMillis }
                // Both sync lookups are keyed by line number, which is how each row queries them
                // below.
                val anySync = linesWithAnySync(syncs)
                val targets = syncedTargetNamesByLine(syncs)
                // An edited line takes its time from its refLineNumber's timestamp, and from its
                // own timestamp if that line is not in this segment. Example: a start at 1_000 and
                // a root timestamp of 4_500 give elapsedMillis 3_500. With no race or no start
                // time, the root time is subtracted from itself, giving 0.
                val rows = visibleTimeLines(lines).map { line ->
                    val rootTime = timeOfLine[line.refLineNumber ?: line.lineNumber]
                        ?: line.timestampMillis
                    TimeSplitRowUi(
                        lineId = line.id,
                        splitNumber = line.splitNumber,
                        elapsedMillis = rootTime - (race?.timeModeStartedAtMillis ?: rootTime),
                        action = line.action,
                        note = line.note,
                        syncState = lineSyncState(line.syncedAtMillis, line.lineNumber in anySync),
                        syncedToLabel = targets[line.lineNumber]?.joinToString(", "),
                        editedFromLineNumber = line.refLineNumber,
                        editable = TimeModeRepository.isEditable(line.action),
                    )
                }
                // canUndo is true exactly when undoableTimeLine finds a line in this segment.
                TimeModeUiState(
                    loaded = true,
                    race = race,
                    rows = rows,
                    canUndo = undoableTimeLine(lines) != null,
                    unsyncedCount = unsynced,
                    lastSyncedAtMillis = lastSynced,
                )
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), TimeModeUiState())

    /**
     * The five actions share act, so each one runs on the race shown at the moment of the tap.
     */
    fun start() = act { timeModeRepository.start(it) }

    fun split() = act { timeModeRepository.split(it) }

    fun stop() = act { timeModeRepository.stop(it) }

    fun reset() = act { timeModeRepository.reset(it) }

    fun undoLast() = act { timeModeRepository.undoLast(it) }

    /** Runs [action] on the shown race; the time is taken when it runs, at the tap. */
    private fun act(action: suspend (Long) -> Unit) {
        // With no race in the current state the tap is dropped without error.
        val raceId = uiState.value.race?.id ?: return
        // The launch is tied to viewModelScope, so it outlives the screen's composition but is
        // cancelled when the view model is cleared.
        viewModelScope.launch { action(raceId) }
    }

    companion object {
        /**
         * The initializer runs when ViewModelProvider first creates the view model, and it takes
         * the three repositories from the app container.
         */
        val factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val c = appContainer()
                TimeModeViewModel(c.settingsRepository, c.raceRepository, c.timeModeRepository)
            }
        }
    }
}
