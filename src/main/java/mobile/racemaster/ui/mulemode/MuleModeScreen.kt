package mobile.racemaster.ui.mulemode

import androidx.compose.runtime.Composable

import mobile.racemaster.ui.components.ScreenScaffold

@Composable
fun MuleModeScreen(onBack: () -> Unit, onOpenServerSetup: () -> Unit) = ScreenScaffold("Mule mode", onBack) {}
