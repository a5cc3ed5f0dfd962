/*
 * The Compose UI for a mode that logs bibs against the active race, driven by
 * EntryLogModeViewModel's uiState. It renders nothing until that state arrives, offers a new race
 * when there is no race to record on, and otherwise shows the entry field, the action buttons and
 * the folded rows. Submit, Retire and the keyboard's Done all go through one local record lambda,
 * which suspends on the view model and shows the refusal text it returns. Stop, Reset and Undo
 * launch their writes inside the view model and report nothing back; the new rows arrive through
 * uiState.
 */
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.db.entity.RaceEntity
import mobile.racemaster.util.formatTimeOfDayOrNever
import mobile.racemaster.util.withClickSound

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
) {
    ScreenScaffold(title = title, onBack = onBack) {
        val uiState by viewModel.uiState.collectAsStateWithLifecycle()
        // A null state means the settings or the database have not answered yet, so only the frame
        // and title are drawn.
        val state = uiState ?: return@ScreenScaffold
        val race = state.context.race
        // This is also the path for a race that the view model's acceptsRace rejected, because
        // such a race reaches the screen as null.
        if (race == null) {
            Text(noRaceText)
            Button(
                onClick = withClickSound(onStandaloneNewRace),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("New race")
            }
            return@ScreenScaffold
        }
        val scope = rememberCoroutineScope()
        // The typed bib survives rotation through rememberSaveable. The refusal text uses plain
        // remember, so it is lost on recreation.
        var bibText by rememberSaveable { mutableStateOf("") }
        var error by remember { mutableStateOf<String?>(null) }
        // The text is captured when the action fires. The field is cleared only if the write
        // succeeded and the user has not typed anything since.
        val record: (HistoryAction) -> Unit = { action ->
            val text = bibText
            scope.launch {
                // Stores the refusal, or null on success, which also clears any earlier error
                // line.
                error = viewModel.record(action, text)
                // A bib typed while this one was being written stays in the field.
                if (error == null && bibText == text) bibText = ""
            }
        }
        TextButton(onClick = withClickSound { onActiveRaceClick(race.id) }) {
            Text(raceLabel(race))
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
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
            // Keyboard Done is not gated on stopped; a submit after Stop reaches record, and its
            // refusal is shown as the error.
            Button(
                onClick = withClickSound { record(HistoryAction.BIB) },
                enabled = !state.stopped,
            ) {
                Text("Submit")
            }
        }
        error?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = withClickSound { record(HistoryAction.RETIRE) },
                enabled = !state.stopped,
            ) {
                Text("Retire")
            }
            // Stop is enabled only between a start and a stop of the current segment.
            OutlinedButton(
                onClick = withClickSound(viewModel::stop),
                enabled = state.started && !state.stopped,
            ) {
                Text("Stop")
            }
            // Reset also clears a refusal such as "Stopped: reset to record again".
            OutlinedButton(
                onClick = withClickSound {
                    // The error is cleared before the reset is launched, so the message disappears
                    // at once rather than after the write.
                    error = null
                    viewModel.reset()
                },
                enabled = state.context.entries.isNotEmpty(),
            ) {
                Text("Reset")
            }
        }
        // The view model enables Undo only when undoTargetOf finds a target among the visible
        // lines.
        UndoLastButton(enabled = state.canUndo, onClick = viewModel::undoLast)
        // Only checkpoint mode passes true here; the last sync time is formatted by
        // formatTimeOfDayOrNever.
        if (showSyncSummary) {
            Text(
                text = "Unsynced: ${state.context.unsyncedCount} · " +
                    "Last synced: ${formatTimeOfDayOrNever(state.context.lastSyncedAtMillis)}",
            )
        }
        // weight(1f) works because ScreenScaffold's content runs in a ColumnScope: the list takes
        // the height left under the controls and scrolls inside it.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Rows that are not editable get a null onClick, so only editable rows can open the
            // editor, with the line's id.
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
}
