/*
 * The editor for one history entry. It builds EditEntryViewModel from the mode and entry id, waits
 * for the loaded flag, and then shows a form seeded from the entry. A START line is the clock
 * line: only its note can be edited, and Save goes through the clock path. Any other entry gets
 * bib, action and note fields, with the race's bib range in the label. Save runs in a coroutine
 * and hands the field states to the save helpers, which report refusals through the shared error
 * state.
 */
package mobile.racemaster.ui.editentry

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.db.entity.HistoryLineEntity
import mobile.racemaster.data.db.entity.formatSplitRef
import mobile.racemaster.data.repository.ENTRY_ACTIONS
import mobile.racemaster.data.settings.AppMode
import mobile.racemaster.ui.bibsmode.displayName
import mobile.racemaster.ui.components.ActionPickerDialog
import mobile.racemaster.ui.components.ScreenScaffold
import mobile.racemaster.util.withClickSound

/**
 * Edits one entry of bibs or checkpoint mode: its bib, action and note, or only the note of the
 * clock line. Save appends the edit and returns; a refusal shows under the field.
 */
@Composable
fun EditEntryScreen(
    mode: AppMode,
    entryId: Long,
    onNavigateUp: () -> Unit,
    onSaved: () -> Unit,
) {
    ScreenScaffold(title = "Edit entry", onBack = onNavigateUp) {
        val viewModel: EditEntryViewModel =
            viewModel(factory = EditEntryViewModel.factory(mode, entryId))
        val state by viewModel.uiState.collectAsStateWithLifecycle()
        val entry = state.entry
        // Before the load finishes nothing is drawn, which keeps "Entry not found" from flashing
        // before the entry has been read.
        if (!state.loaded) return@ScreenScaffold
        if (entry == null) {
            Text("Entry not found")
        } else {
            EntryForm(viewModel = viewModel, state = state, entry = entry, onSaved = onSaved)
        }
    }
}

/**
 * The form's fields are seeded from the entry once; edits live in saveable state until Save passes
 * them on.
 */
@Composable
private fun EntryForm(
    viewModel: EditEntryViewModel,
    state: EditEntryUiState,
    entry: HistoryLineEntity,
    onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val isClock = entry.action == HistoryAction.START
    // rememberSaveable seeds each field from the entry on first composition only and keeps user
    // edits across rotation.
    val bibText = rememberSaveable { mutableStateOf(entry.bibNumber?.toString().orEmpty()) }
    val editType = rememberSaveable { mutableStateOf<HistoryAction?>(entry.action) }
    val noteText = rememberSaveable { mutableStateOf(entry.note.orEmpty()) }
    // The error uses plain remember, so a refusal is lost on recreation. errorText is drawn under
    // the bib field for entries and under the note for the clock line.
    val error = remember { mutableStateOf<String?>(null) }
    var picking by remember { mutableStateOf(false) }
    val errorText: @Composable () -> Unit = {
        error.value?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
    }
    if (isClock) {
        Text("Clock start ${formatSplitRef(entry.splitNumber)}")
    } else {
        val start = state.raceBibsRangeStart
        val count = state.raceBibsRangeCount
        OutlinedTextField(
            value = bibText.value,
            onValueChange = { bibText.value = it },
            label = {
                Text(
                    text = if (start != null && count != null) {
                        "Bib (${start}–${start + count - 1})"
                    } else {
                        "Bib"
                    },
                )
            },
            singleLine = true,
            isError = error.value != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        errorText()
        TextButton(onClick = withClickSound { picking = true }) {
            // The action is picked in a dialog, not typed. Tapping here sets picking, which shows
            // the dialog further down.
            Text("Action: ${editType.value?.displayName()}")
        }
    }
    OutlinedTextField(
        value = noteText.value,
        onValueChange = { noteText.value = it },
        label = { Text("Note") },
    )
    if (isClock) errorText()
    Button(
        onClick = withClickSound {
            // The coroutine belongs to this composition, so leaving the screen cancels a save that
            // has not finished.
            scope.launch {
                if (isClock) {
                    runClockSave(viewModel, onSaved, noteText, error)
                } else {
                    runEntrySave(
                        viewModel,
                        needsBib = true,
                        onSaved,
                        bibText,
                        editType,
                        noteText,
                        error,
                    )
                }
            }
        },
    ) { Text("Save") }
    val current = editType.value
    // The dialog offers only ENTRY_ACTIONS and writes the choice back to editType. Both select and
    // dismiss close it.
    if (picking && current != null) {
        ActionPickerDialog(
            options = ENTRY_ACTIONS,
            current = current,
            onSelect = {
                editType.value = it
                picking = false
            },
            onDismiss = { picking = false },
        )
    }
}
