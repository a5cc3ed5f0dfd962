/*
 * Maps preferences snapshots to the stored server base URL, one value per snapshot.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServerBaseUrlFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Every collect call subscribes to upstream anew.
        upstream.collect(ServerBaseUrlFlowCollector(collector))
    }
}
