package mobile.racemaster.ui.racehistory

import androidx.compose.runtime.Composable

import mobile.racemaster.ui.components.ScreenScaffold

@Composable
fun MuleSourceDetailScreen(raceLabel: String, sourceDeviceId: String, onBack: () -> Unit) =
    ScreenScaffold(raceLabel, onBack) {}
