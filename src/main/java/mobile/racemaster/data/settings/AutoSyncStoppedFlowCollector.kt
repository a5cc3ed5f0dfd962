/*
 * Maps each preferences snapshot to the auto-sync-stopped flag and passes it to the wrapped
 * Boolean collector.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds no state of its own; AutoSyncStoppedFlow makes one instance per collection.
 */
class AutoSyncStoppedFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A key never written reads as false, the same as a stored false.
        collector.emit(value[SettingsRepository.Keys.AUTO_SYNC_STOPPED] ?: false)
    }
}
