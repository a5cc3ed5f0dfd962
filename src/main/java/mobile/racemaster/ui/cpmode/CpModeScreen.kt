package mobile.racemaster.ui.cpmode

import androidx.compose.runtime.Composable

import mobile.racemaster.ui.components.ScreenScaffold

@Composable
fun CpModeScreen(
    onBack: () -> Unit,
    onStandaloneNewRace: () -> Unit,
    onActiveRaceClick: (Long) -> Unit,
    onOpenEntryEditor: (Long) -> Unit,
) = ScreenScaffold("Checkpoint mode", onBack) {}
