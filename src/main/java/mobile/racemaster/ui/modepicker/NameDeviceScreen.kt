/*
 * Lets the user view and edit this device's name on a single form. On entry the field is filled
 * from ModePickerViewModel.currentDeviceName, which also creates and stores a name if none exists.
 * Edits stay in local Compose state until Save. Save then stores the trimmed name through the view
 * model and navigates back only after the write has finished.
 */
package mobile.racemaster.ui.modepicker

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import mobile.racemaster.ui.components.ScreenScaffold
import mobile.racemaster.util.withClickSound

/**
 * Shows this device's name (generated on first use) and lets the user change it; the name is
 * what other phones and the server see. Saving stores it and goes back.
 */
@Composable
fun NameDeviceScreen(
    onBack: () -> Unit,
    viewModel: ModePickerViewModel = viewModel(factory = ModePickerViewModel.factory),
) {
    // Starts empty, so Save stays disabled until the stored name has loaded or the user types.
    var name by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // The Unit key runs this once per entry into composition; when the name arrives it replaces
    // whatever is in the field at that moment.
    LaunchedEffect(Unit) { name = viewModel.currentDeviceName() }
    ScreenScaffold(title = "Device name", onBack = onBack) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Name of this device") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Save is disabled while the field is empty or only whitespace, so a blank name never
        // reaches saveDeviceName.
        Button(
            onClick = withClickSound {
                scope.launch {
                    viewModel.saveDeviceName(name)
                    // Runs only after the save coroutine resumes, so the stored name has been
                    // written before the screen closes.
                    onBack()
                }
            },
            enabled = name.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Save") }
    }
}
