/*
 * Renders mule mode's live state from MuleModeViewModel, which starts the sync engine when it is
 * created and stops it when cleared. Each StateFlow is collected with lifecycle awareness, so the
 * rows redraw as the engine, the pulled-record DAO and the settings emit. Buttons and switches
 * only call view model methods, and settings changes come back through the same flows. The two
 * switches show the inverse of stored "off" flags. Each found phone is drawn by DeviceRow, which
 * picks one status text per phone.
 */
package mobile.racemaster.ui.mulemode

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import mobile.racemaster.data.mule.DiscoveredDevice
import mobile.racemaster.ui.components.ScreenScaffold
import mobile.racemaster.util.formatTimeOfDayOrNever
import mobile.racemaster.util.withClickSound

/**
 * Mule mode: the push outcome (dismissable), why nothing is pushed, Sync now and the server
 * setup, the Bluetooth and automatic sync switches, then this phone and the phones found, and
 * those seen before, each of which can be forgotten.
 */
@Composable
fun MuleModeScreen(
    onBack: () -> Unit,
    onOpenServerSetup: () -> Unit,
    viewModel: MuleModeViewModel = viewModel(factory = MuleModeViewModel.factory),
) {
    val devices by viewModel.devices.collectAsStateWithLifecycle()
    val previouslySeen by viewModel.previouslySeen.collectAsStateWithLifecycle()
    val statusMessage by viewModel.statusMessage.collectAsStateWithLifecycle()
    val lastSynced by viewModel.lastSyncedAtMillis.collectAsStateWithLifecycle()
    val unsyncedCount by viewModel.unsyncedCount.collectAsStateWithLifecycle()
    val lastPulled by viewModel.lastPulledAtMillis.collectAsStateWithLifecycle()
    val pushBlockedReason by viewModel.pushBlockedReason.collectAsStateWithLifecycle()
    val autoSyncStopped by viewModel.autoSyncStopped.collectAsStateWithLifecycle()
    val bluetoothOff by viewModel.bluetoothOff.collectAsStateWithLifecycle()
    // Remembered with viewModel as the key, so the same callback object is passed to
    // withClickSound on each recomposition until the view model changes.
    val dismissStatusMessage = remember(viewModel) {
        DismissStatusMessageReference(viewModel) as () -> Unit
    }
    // Remembered the same way; it is called with the deviceId of the row tapped.
    val forgetDevice = remember(viewModel) {
        ForgetDeviceReference(viewModel) as (String) -> Unit
    }
    ScreenScaffold(title = "Mule mode", onBack = onBack) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            // The row exists only while the engine holds a message; Dismiss hands clearing it back
            // to the engine.
            statusMessage?.let { message ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = message, modifier = Modifier.weight(1f))
                    TextButton(onClick = withClickSound(dismissStatusMessage)) { Text("Dismiss") }
                }
            }
            // Null whenever pushing is possible, so the error line disappears without any extra
            // state here.
            pushBlockedReason?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // withClickSound wraps the method reference, so the sound and syncNow happen on
                // the same tap.
                Button(onClick = withClickSound(viewModel::syncNow)) { Text("Sync now") }
                OutlinedButton(onClick = withClickSound(onOpenServerSetup)) { Text("Server setup") }
            }
            // The switch is checked when Bluetooth is not off, so turning it on stores
            // bluetoothOff = false.
            SwitchRow(label = "Bluetooth", checked = !bluetoothOff) {
                viewModel.setBluetoothOff(!it)
            }
            // Same inversion: switching automatic sync on stores autoSyncStopped = false.
            SwitchRow(label = "Automatic sync", checked = !autoSyncStopped) {
                viewModel.setAutoSyncStopped(!it)
            }
            // The three values come from separate flows, so each part of the line updates on its
            // own; null times are passed straight to formatTimeOfDayOrNever.
            Text(
                text = "Unsynced: $unsyncedCount · " +
                    "Last synced: ${formatTimeOfDayOrNever(lastSynced)} · " +
                    "Last pulled: ${formatTimeOfDayOrNever(lastPulled)}",
            )
            Text(text = "Phones", style = MaterialTheme.typography.titleMedium)
            // The list starts empty until the engine emits, so the "Phones" header can appear with
            // no rows under it.
            devices.forEach { DeviceRow(device = it) }
            // The "Seen before" header and its rows appear only when at least one earlier device
            // is known.
            if (previouslySeen.isNotEmpty()) {
                Text(text = "Seen before", style = MaterialTheme.typography.titleMedium)
                previouslySeen.forEach { known ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(text = known.deviceName, modifier = Modifier.weight(1f))
                        // Forgetting uses deviceId, so two entries with the same displayed name
                        // are forgotten separately.
                        TextButton(onClick = withClickSound { forgetDevice(known.deviceId) }) {
                            Text("Forget")
                        }
                    }
                }
            }
        }
    }
}

/**
 * The label takes all width left over by the switch, and onChange receives the switch's new
 * checked state.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text = label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** One phone: its name and race, and what it still holds that this mule has not. */
@Composable
private fun DeviceRow(device: DiscoveredDevice) {
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        // An empty device name falls back to the device key, so every row shows some identifier.
        val name = device.deviceName.ifEmpty { device.key }
        Text(
            text = if (device.isSelf) "$name (this phone)" else name,
            style = MaterialTheme.typography.bodyLarge,
        )
        // listOfNotNull drops the status part when the when below yields null, leaving only the
        // race label and no trailing separator.
        Text(
            text = listOfNotNull(
                device.raceLabel.ifEmpty { "no race" },
                when {
                    // The branch order sets priority: this phone first, then a confirmed pull
                    // line, then an identified phone. A phone with none of these shows only its
                    // race. For example, a count of 1 reads "1 new line" and a count of 3 reads "3
                    // new lines".
                    device.isSelf -> "${device.unsyncedCount} unsynced"
                    device.confirmedLineNumber != null ->
                        "pulled up to line ${device.confirmedLineNumber}"
                    device.deviceId != null -> "${device.unsyncedCount} new " +
                        "line${if (device.unsyncedCount == 1) "" else "s"}"
                    else -> null
                },
            ).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
