package mobile.racemaster.ui.help

import androidx.compose.runtime.Composable

import mobile.racemaster.ui.components.ScreenScaffold

@Composable
fun HelpScreen(onBack: () -> Unit) = ScreenScaffold("Help", onBack) {}
