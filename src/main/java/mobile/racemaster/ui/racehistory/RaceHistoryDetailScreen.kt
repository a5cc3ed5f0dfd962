package mobile.racemaster.ui.racehistory

import androidx.compose.runtime.Composable

import mobile.racemaster.ui.components.ScreenScaffold

@Composable
fun RaceHistoryDetailScreen(raceId: Long, onBack: () -> Unit) = ScreenScaffold("Race", onBack) {}
