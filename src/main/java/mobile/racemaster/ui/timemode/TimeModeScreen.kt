package mobile.racemaster.ui.timemode

import androidx.compose.runtime.Composable

import mobile.racemaster.ui.components.ScreenScaffold

@Composable
fun TimeModeScreen(
    onBack: () -> Unit,
    onStandaloneNewRace: () -> Unit,
    onActiveRaceClick: (Long) -> Unit,
    onOpenSplitEditor: (Long) -> Unit,
) = ScreenScaffold("Time mode", onBack) {}
