package mobile.racemaster.ui.racedetails

import androidx.compose.runtime.Composable
import mobile.racemaster.data.settings.AppMode
import mobile.racemaster.ui.components.ScreenScaffold

@Composable
fun RaceDetailsScreen(mode: AppMode, raceId: Long?, onStartRace: (Long) -> Unit, onNavigateUp: () -> Unit) =
    ScreenScaffold("Race details", onNavigateUp) {}
