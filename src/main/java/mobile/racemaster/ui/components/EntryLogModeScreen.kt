package mobile.racemaster.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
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
import mobile.racemaster.data.db.entity.HistoryLineEntity
import mobile.racemaster.data.db.entity.RaceEntity
import mobile.racemaster.data.db.entity.formatSplitRef
import mobile.racemaster.data.repository.EntryLogModeEngine
import mobile.racemaster.data.repository.LineSyncState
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
import mobile.racemaster.util.formatTimeOfDayOrNever
import mobile.racemaster.util.withClickSound

/** One visible line of the current segment as a SplitRow shows it. */
internal data class EntryLogRow(
    val line: HistoryLineEntity,
    val elapsedMillis: Long,
    val label: String,
    val syncState: LineSyncState,
    val syncedToLabel: String?,
    val editable: Boolean,
)

/**
 * What an entry-log screen shows; the context's race is null when there is none to record on.
 * [started] and [stopped] tell the state of the mode's clock in the current segment.
 */
internal data class EntryLogModeUiState(
    val context: RaceContext,
    val rows: List<EntryLogRow>,
    val canUndo: Boolean,
    val started: Boolean,
    val stopped: Boolean,
)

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
                return@flatMapLatest flowOf(RaceContext(null, emptyList(), 0, null, emptySet()) to emptyMap())
            }
            combine(
                observeRace(raceId),
                engine.observeCurrentSegment(raceId),
                engine.observeUnsyncedCount(raceId),
                engine.observeLastSyncedAtMillis(raceId),
                engine.observeLineSyncs(raceId),
            ) { race, entries, unsynced, lastSynced, syncs ->
                val context = RaceContext(
                    race?.takeIf(acceptsRace), entries, unsynced, lastSynced, linesWithAnySync(syncs),
                )
                context to syncedTargetNamesByLine(syncs)
            }
        }
        .map { (context, syncedTo) -> uiStateOf(context, syncedTo) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private fun uiStateOf(context: RaceContext, syncedTo: Map<Long, List<String>>): EntryLogModeUiState {
        val startedAt = context.race?.let(engine::startedAtOf)
        val byLineNumber = context.entries.associateBy { it.lineNumber }
        val visible = foldLatestVisible(
            context.entries, { it.lineNumber }, { it.refLineNumber }, { it.action == HistoryAction.UNDO },
        )
        val duplicates = findDuplicateSplitRefsOfLines(context.entries)
        val rows = visible.map { line ->
            // An edited entry keeps the time of the line it replaces.
            val recordedAt =
                byLineNumber[line.refLineNumber ?: line.lineNumber]?.timestampMillis ?: line.timestampMillis
            val dupRefs = duplicates[line.id].orEmpty()
            val dupMark =
                if (dupRefs.isEmpty()) "" else dupRefs.joinToString(", ", " (also ", ")", transform = ::formatSplitRef)
            EntryLogRow(
                line = line,
                elapsedMillis = recordedAt - (startedAt ?: recordedAt),
                label = listOfNotNull(line.action.displayName(), line.bibNumber).joinToString(" ") + dupMark,
                syncState = lineSyncState(line.syncedAtMillis, line.lineNumber in context.linesWithAnySync),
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
        val raceId = uiState.value?.context?.race?.id ?: return "No active race"
        return engine.recordEntry(raceId, action, bibText.trim().toIntOrNull())
    }

    fun stop() = onRace(engine::stop)

    fun reset() = onRace(engine::reset)

    fun undoLast() = onRace(engine::undoLast)

    private fun onRace(write: suspend (Long) -> Unit) {
        val raceId = uiState.value?.context?.race?.id ?: return
        viewModelScope.launch { write(raceId) }
    }

    companion object {
        fun factory(
            engineOf: (AppContainer) -> EntryLogModeEngine,
            acceptsRace: (RaceEntity) -> Boolean = { true },
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val c = appContainer()
                EntryLogModeViewModel(
                    c.settingsRepository.activeRaceId, c.raceRepository::observeRace, engineOf(c), acceptsRace,
                )
            }
        }
    }
}

/**
 * The screen that bibs and checkpoint modes share. Without a race to record on it offers a new
 * one; with one: the race ([raceLabel], tap → details), the bib entry with Submit and Retire,
 * Stop, Reset and Undo last, the sync summary when [showSyncSummary], and the folded current
 * segment, whose editable rows open the entry editor.
 */
@Composable
internal fun EntryLogModeScreen(
    title: String,
    viewModel: EntryLogModeViewModel,
    noRaceText: String,
    raceLabel: (RaceEntity) -> String,
    showSyncSummary: Boolean,
    onBack: () -> Unit,
    onStandaloneNewRace: () -> Unit,
    onActiveRaceClick: (Long) -> Unit,
    onOpenEntryEditor: (Long) -> Unit,
) = ScreenScaffold(title, onBack) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val state = uiState ?: return@ScreenScaffold
    val race = state.context.race
    if (race == null) {
        Text(noRaceText)
        Button(onClick = withClickSound(onStandaloneNewRace), modifier = Modifier.fillMaxWidth()) {
            Text("New race")
        }
        return@ScreenScaffold
    }
    val scope = rememberCoroutineScope()
    var bibText by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val record: (HistoryAction) -> Unit = { action ->
        val text = bibText
        scope.launch {
            error = viewModel.record(action, text)
            // A bib typed while this one was being written stays in the field.
            if (error == null && bibText == text) bibText = ""
        }
    }
    TextButton(onClick = withClickSound { onActiveRaceClick(race.id) }) { Text(raceLabel(race)) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = bibText,
            onValueChange = { bibText = it },
            label = { Text("Bib") },
            singleLine = true,
            isError = error != null,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { record(HistoryAction.BIB) }),
            modifier = Modifier.weight(1f),
        )
        Button(onClick = withClickSound { record(HistoryAction.BIB) }, enabled = !state.stopped) {
            Text("Submit")
        }
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = withClickSound { record(HistoryAction.RETIRE) }, enabled = !state.stopped) {
            Text("Retire")
        }
        OutlinedButton(onClick = withClickSound(viewModel::stop), enabled = state.started && !state.stopped) {
            Text("Stop")
        }
        // Reset also clears a refusal such as "Stopped: reset to record again".
        OutlinedButton(
            onClick = withClickSound {
                error = null
                viewModel.reset()
            },
            enabled = state.context.entries.isNotEmpty(),
        ) {
            Text("Reset")
        }
    }
    UndoLastButton(enabled = state.canUndo, onClick = viewModel::undoLast)
    if (showSyncSummary) {
        Text(
            "Unsynced: ${state.context.unsyncedCount} · " +
                "Last synced: ${formatTimeOfDayOrNever(state.context.lastSyncedAtMillis)}",
        )
    }
    LazyColumn(modifier = Modifier.weight(1f)) {
        items(state.rows) { row ->
            SplitRow(
                splitNumber = row.line.splitNumber,
                elapsedMillis = row.elapsedMillis,
                actionLabel = row.label,
                note = row.line.note,
                syncState = row.syncState,
                onClick = if (row.editable) ({ onOpenEntryEditor(row.line.id) }) else null,
                syncedToLabel = row.syncedToLabel,
                editedFromLineNumber = row.line.refLineNumber,
            )
        }
    }
}
