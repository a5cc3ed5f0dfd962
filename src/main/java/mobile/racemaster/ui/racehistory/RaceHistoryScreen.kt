package mobile.racemaster.ui.racehistory

import androidx.compose.runtime.Composable

import mobile.racemaster.ui.components.ScreenScaffold

@Composable
fun RaceHistoryScreen(
    onBack: () -> Unit,
    onOpenRace: (Long) -> Unit,
    onOpenMuleSource: (String, String) -> Unit,
) = ScreenScaffold("Race history", onBack) {}
