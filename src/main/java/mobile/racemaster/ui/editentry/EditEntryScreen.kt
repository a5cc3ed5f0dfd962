package mobile.racemaster.ui.editentry

import androidx.compose.runtime.Composable
import mobile.racemaster.data.settings.AppMode
import mobile.racemaster.ui.components.ScreenScaffold

@Composable
fun EditEntryScreen(mode: AppMode, entryId: Long, onNavigateUp: () -> Unit, onSaved: () -> Unit) =
    ScreenScaffold("Edit entry", onNavigateUp) {}
