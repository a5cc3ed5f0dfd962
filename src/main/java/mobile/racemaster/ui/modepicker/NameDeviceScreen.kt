package mobile.racemaster.ui.modepicker

import androidx.compose.runtime.Composable

import mobile.racemaster.ui.components.ScreenScaffold

@Composable
fun NameDeviceScreen(onBack: () -> Unit) = ScreenScaffold("Device name", onBack) {}
