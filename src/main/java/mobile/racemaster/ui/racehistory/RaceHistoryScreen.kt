/*
 * Lists the rows of RaceHistoryViewModel. Both row kinds go through the private HistoryRow, each
 * with its own detail lines and its own open and delete callbacks. A local race opens by its id, a
 * pulled source by its race label and device id. Delete goes straight to the view model, with no
 * confirmation step.
 */
package mobile.racemaster.ui.racehistory

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import mobile.racemaster.ui.components.ScreenScaffold
import mobile.racemaster.ui.theme.unsyncedRed
import mobile.racemaster.util.withClickSound

/**
 * The races this phone holds and the sources it pulled as a mule. A tap opens the row's log;
 * Delete deletes the race or the source's records.
 */
@Composable
fun RaceHistoryScreen(
    onBack: () -> Unit,
    onOpenRace: (Long) -> Unit,
    onOpenMuleSource: (String, String) -> Unit,
    viewModel: RaceHistoryViewModel = viewModel(factory = RaceHistoryViewModel.factory),
) {
    // items starts as an empty list until the first emission, so "No races yet" can show briefly
    // before the data arrives.
    val items by viewModel.items.collectAsStateWithLifecycle()
    ScreenScaffold(title = "Race history", onBack = onBack) {
        if (items.isEmpty()) Text("No races yet")
        LazyColumn {
            // The items have no key, so Compose tracks rows by position. Detail lines that do not
            // apply (an inactive race, no active modes) are dropped by listOfNotNull.
            items(items) { item ->
                when (item) {
                    is HistoryItemUi.LocalRace -> HistoryRow(
                        title = item.label,
                        details = listOfNotNull(
                            "Created by ${item.createdByDeviceName}",
                            "Active race".takeIf { item.isActive },
                            item.activeModeLabels
                                .takeIf { it.isNotEmpty() }
                                ?.joinToString(prefix = "Modes: "),
                        ),
                        stale = item.serverSyncSkippedAsStale,
                        onOpen = { onOpenRace(item.id) },
                        onDelete = { viewModel.deleteRace(item.id) },
                    )
                    is HistoryItemUi.MuleSource -> HistoryRow(
                        title = item.raceLabel,
                        details = listOf("Pulled from ${item.deviceName}"),
                        stale = item.serverSyncSkippedAsStale,
                        onOpen = { onOpenMuleSource(item.raceLabel, item.sourceDeviceId) },
                        onDelete = {
                            viewModel.deleteMuleSource(item.raceLabel, item.sourceDeviceId)
                        },
                    )
                }
                // The divider follows every row, the last one too.
                HorizontalDivider()
            }
        }
    }
}

/**
 * One row: its title, its detail lines, an optional stale warning, and a Delete button.
 */
@Composable
private fun HistoryRow(
    title: String,
    details: List<String>,
    stale: Boolean,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    // The whole row is clickable to open it; the Delete button inside it handles its own clicks.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = withClickSound(onOpen))
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column the width that is left, which keeps Delete at the row's
        // end.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, style = MaterialTheme.typography.titleMedium)
            details.forEach { Text(text = it, style = MaterialTheme.typography.bodySmall) }
            // Shown only for rows that buildHistoryItems marked stale.
            if (stale) {
                Text(
                    text = "Too old to sync to the server",
                    color = unsyncedRed,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        TextButton(onClick = withClickSound(onDelete)) { Text("Delete") }
    }
}
