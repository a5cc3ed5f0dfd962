package mobile.racemaster.ui.timemode

import androidx.compose.runtime.Composable

import mobile.racemaster.ui.components.ScreenScaffold

@Composable
fun EditSplitScreen(splitId: Long, onNavigateUp: () -> Unit, onSaved: () -> Unit) =
    ScreenScaffold("Edit split", onNavigateUp) {}
