/*
 * Maps preferences snapshots to a ServerSetupDraft built by DraftFlowCollector, one draft per
 * snapshot.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DraftFlow(
    private val upstream: Flow<Preferences>,
) : Flow<ServerSetupDraft> {
    override suspend fun collect(collector: FlowCollector<ServerSetupDraft>) {
        // Every collect call subscribes to upstream anew.
        upstream.collect(DraftFlowCollector(collector))
    }
}
