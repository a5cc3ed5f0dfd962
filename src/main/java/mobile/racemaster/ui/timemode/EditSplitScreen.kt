/*
 * Edits the note of one split. The screen collects the view model's state and shows nothing under
 * the title until the load finishes. It then shows either a not-found message or the split's ref,
 * its elapsed time and a note field. Save runs saveNote in a coroutine and navigates with onSaved
 * only after the save has returned.
 */
package mobile.racemaster.ui.timemode

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import mobile.racemaster.data.db.entity.formatSplitRef
import mobile.racemaster.ui.components.ScreenScaffold
import mobile.racemaster.util.formatElapsedSplitTime
import mobile.racemaster.util.withClickSound

/** Shows one split (number and time) and edits its note; Save appends the edit and returns. */
@Composable
fun EditSplitScreen(
    splitId: Long,
    onNavigateUp: () -> Unit,
    onSaved: () -> Unit,
    viewModel: EditSplitViewModel = viewModel(factory = EditSplitViewModel.factory(splitId)),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val split = state.split
    ScreenScaffold(title = "Edit split", onBack = onNavigateUp) {
        // loaded with a null split means the line was not found; before loading both this message
        // and the form stay hidden.
        if (state.loaded && split == null) Text("This split no longer exists.")
        if (split != null) {
            // Keyed on the loaded line, so the field starts from the stored note once it is read.
            var note by rememberSaveable(split.id) { mutableStateOf(split.note.orEmpty()) }
            // The elapsed time comes from the view model, measured from the time mode start to the
            // split's first line.
            Text(
                text = "${formatSplitRef(split.splitNumber)}  " +
                    formatElapsedSplitTime(state.elapsedMillis),
                style = MaterialTheme.typography.titleLarge,
            )
            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                label = { Text("Note") },
                modifier = Modifier.fillMaxWidth(),
            )
            // scope comes from rememberCoroutineScope, so a save still running when the screen
            // leaves composition is cancelled and onSaved is not called.
            Button(
                onClick = withClickSound {
                    scope.launch {
                        viewModel.saveNote(note)
                        onSaved()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Save") }
        }
    }
}
