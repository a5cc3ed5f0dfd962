/*
 * Bibs mode's screen is the shared entry-log screen, wired to the bibs-mode repository through the
 * shared view model's factory.
 */
package mobile.racemaster.ui.bibsmode

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import mobile.racemaster.ui.components.EntryLogModeScreen
import mobile.racemaster.ui.components.EntryLogModeViewModel

/**
 * Bibs mode: bib numbers in finishing order on the active race, in the bibs range if it has one.
 */
@Composable
fun BibsModeScreen(
    onBack: () -> Unit,
    onStandaloneNewRace: () -> Unit,
    onActiveRaceClick: (Long) -> Unit,
    onOpenEntryEditor: (Long) -> Unit,
) {
    // No acceptsRace is given, so any active race is recorded on. The label is only the race's
    // label, and the sync summary stays hidden.
    EntryLogModeScreen(
        title = "Bibs mode",
        viewModel = viewModel(factory = EntryLogModeViewModel.factory({ it.bibsModeRepository })),
        noRaceText = "No active race",
        raceLabel = { it.label },
        showSyncSummary = false,
        onBack = onBack,
        onStandaloneNewRace = onStandaloneNewRace,
        onActiveRaceClick = onActiveRaceClick,
        onOpenEntryEditor = onOpenEntryEditor,
    )
}
