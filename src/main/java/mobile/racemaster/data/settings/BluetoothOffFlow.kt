/*
 * Adapts the settings preferences flow into the Bluetooth-off Boolean, with
 * BluetoothOffFlowCollector doing the key lookup.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Exposes the Bluetooth-off flag as a Boolean flow; each collector starts its own source
 * collection.
 */
class BluetoothOffFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Nothing filters repeats, so any change to another preference can emit the same value
        // again.
        flow.collect(BluetoothOffFlowCollector(collector))
    }
}
