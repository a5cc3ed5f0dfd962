/*
 * Maps each preferences snapshot to the Bluetooth-off flag and passes it to the wrapped collector.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Stateless; BluetoothOffFlow makes a new instance for each collection.
 */
class BluetoothOffFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key emits false, which downstream cannot tell from a stored false.
        collector.emit(value[SettingsRepository.Keys.BLUETOOTH_OFF] ?: false)
    }
}
