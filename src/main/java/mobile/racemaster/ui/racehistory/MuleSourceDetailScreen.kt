/*
 * Shows one mule source. It collects the view model's state with lifecycle awareness and renders
 * each pulled record through HistoryLineRow, which the race log also uses. It passes no mode
 * prefix, since a pulled source has no mode column. The view model is keyed by race label and
 * device id through its factory.
 */
package mobile.racemaster.ui.racehistory

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import mobile.racemaster.ui.components.ScreenScaffold

/**
 * The records pulled from one device for one race label, in line order: time records with their
 * elapsed time, bib entries with the split refs of their duplicates, each with its sync state.
 */
@Composable
fun MuleSourceDetailScreen(
    raceLabel: String,
    sourceDeviceId: String,
    onBack: () -> Unit,
    viewModel: MuleSourceDetailViewModel =
        viewModel(factory = MuleSourceDetailViewModel.factory(raceLabel, sourceDeviceId)),
) {
    // collectAsStateWithLifecycle collects only while the screen is at least STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    ScreenScaffold(title = raceLabel, onBack = onBack) {
        Text("Pulled from ${state.deviceName}")
        LazyColumn {
            // Rows are keyed by record UUID, so they keep their identity as the list changes;
            // LazyColumn throws if two records share a key.
            items(state.records, key = { it.recordUuid }) { record ->
                HistoryLineRow(
                    labelPrefix = "",
                    lineNumber = record.lineNumber,
                    action = record.action,
                    bibNumber = record.bibNumber,
                    splitNumber = record.splitNumber,
                    elapsedMillis = record.elapsedMillis,
                    dupSplitRefs = record.dupSplitRefs,
                    refLineNumber = record.editedFromLineNumber,
                    isUndoMarker = record.isUndoMarker,
                    note = record.note,
                    syncState = record.syncState,
                    syncedToLabel = record.syncedToLabel,
                )
            }
        }
    }
}
