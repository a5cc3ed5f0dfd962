/*
 * Defines the label each AppMode gets on the picker and the start screen that lists the modes as
 * buttons. Tapping a mode starts a coroutine that asks ModePickerViewModel.selectMode to store the
 * mode and report whether its screen can open. The screen then routes to the mode's screen or to
 * the race form. The device name at the top comes from the view model's StateFlow and is collected
 * only while the screen's lifecycle is active.
 */
package mobile.racemaster.ui.modepicker

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import mobile.racemaster.data.settings.AppMode
import mobile.racemaster.ui.components.ScreenScaffold
import mobile.racemaster.util.withClickSound

/** What each mode is called on the picker. */
fun AppMode.label(): String = when (this) {
    // The when is an expression with no else branch, so a new AppMode value will not compile until
    // it gets a label here.
    AppMode.TIME -> "Time mode"
    AppMode.BIBS -> "Bibs mode"
    AppMode.CP -> "Checkpoint mode"
    AppMode.MULE -> "Mule mode"
}

/**
 * The start screen: the four modes, race history, help, and this device's name. A timing mode
 * without an active race goes to the race form first ([onStandaloneNewRace]).
 */
@Composable
fun ModePickerScreen(
    onModeSelected: (AppMode) -> Unit,
    onStandaloneNewRace: (AppMode) -> Unit,
    onRaceHistory: () -> Unit,
    onHelp: () -> Unit,
    onNameDevice: () -> Unit,
    viewModel: ModePickerViewModel = viewModel(factory = ModePickerViewModel.factory),
) {
    val deviceName by viewModel.deviceName.collectAsStateWithLifecycle()
    // Tied to this composition, so a selectMode call still running is cancelled when the picker
    // leaves the screen.
    val scope = rememberCoroutineScope()
    ScreenScaffold(title = "Select mode", onBack = null) {
        TextButton(onClick = withClickSound(onNameDevice)) {
            // deviceName is null until the settings flow first emits, and then the label ends
            // after the colon with no name.
            Text("This device: ${deviceName.orEmpty()}")
        }
        // The button order is fixed by this list, not by the order AppMode declares its values.
        listOf(AppMode.TIME, AppMode.BIBS, AppMode.CP, AppMode.MULE).forEach { mode ->
            Button(
                onClick = withClickSound {
                    // selectMode suspends because it writes settings and may read the race store,
                    // so it cannot run directly in the click handler.
                    scope.launch {
                        // True opens the mode's screen, which is always the case for MULE; false
                        // means a timing mode has no live active race and must go through the race
                        // form.
                        if (viewModel.selectMode(mode)) {
                            onModeSelected(mode)
                        } else {
                            onStandaloneNewRace(mode)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(mode.label()) }
        }
        Spacer(modifier = Modifier.height(16.dp))
        OutlinedButton(
            onClick = withClickSound(onRaceHistory),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Race history")
        }
        OutlinedButton(onClick = withClickSound(onHelp), modifier = Modifier.fillMaxWidth()) {
            Text("Help")
        }
    }
}
