package mobile.racemaster.ui.bibsmode

import androidx.compose.runtime.Composable

import mobile.racemaster.ui.components.ScreenScaffold

@Composable
fun BibsModeScreen(
    onBack: () -> Unit,
    onStandaloneNewRace: () -> Unit,
    onActiveRaceClick: (Long) -> Unit,
    onOpenEntryEditor: (Long) -> Unit,
) = ScreenScaffold("Bibs mode", onBack) {}
