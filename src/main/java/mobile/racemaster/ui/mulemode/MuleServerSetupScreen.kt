package mobile.racemaster.ui.mulemode

import androidx.compose.runtime.Composable

import mobile.racemaster.ui.components.ScreenScaffold

@Composable
fun MuleServerSetupScreen(onBack: () -> Unit) = ScreenScaffold("Sync server", onBack) {}
