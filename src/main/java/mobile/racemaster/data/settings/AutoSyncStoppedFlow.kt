/*
 * Adapts the settings preferences flow into the auto-sync-stopped Boolean by wrapping each
 * collector in AutoSyncStoppedFlowCollector.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Exposes the auto-sync-stopped flag as a Boolean flow, re-collecting the source for each
 * collector.
 */
class AutoSyncStoppedFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every snapshot is forwarded, so an unchanged flag can be emitted again.
        flow.collect(AutoSyncStoppedFlowCollector(collector))
    }
}
