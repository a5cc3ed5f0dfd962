/*
 * Checkpoint mode's screen is the shared entry-log screen, backed by the checkpoint repository and
 * filtered to races with a valid checkpoint location.
 */
package mobile.racemaster.ui.cpmode

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import mobile.racemaster.data.repository.isValidCpLocation
import mobile.racemaster.ui.components.EntryLogModeScreen
import mobile.racemaster.ui.components.EntryLogModeViewModel

/**
 * Checkpoint mode: bibs passing the checkpoint of the active race. A race whose location is not a
 * checkpoint is not recorded on; the screen offers a new race instead.
 */
@Composable
fun CpModeScreen(
    onBack: () -> Unit,
    onStandaloneNewRace: () -> Unit,
    onActiveRaceClick: (Long) -> Unit,
    onOpenEntryEditor: (Long) -> Unit,
) {
    EntryLogModeScreen(
        title = "Checkpoint mode",
        viewModel = viewModel(
            factory = EntryLogModeViewModel.factory({ it.cpModeRepository }) {
                // A race that fails isValidCpLocation is treated as absent, so the screen shows
                // "No active checkpoint race" and the New race button.
                isValidCpLocation(it.location)
            },
        ),
        noRaceText = "No active checkpoint race",
        raceLabel = { "${it.label} · ${it.location}" },
        showSyncSummary = true,
        onBack = onBack,
        onStandaloneNewRace = onStandaloneNewRace,
        onActiveRaceClick = onActiveRaceClick,
        onOpenEntryEditor = onOpenEntryEditor,
    )
}
