/*
 * Maps preferences snapshots to the stored auth token, one value per snapshot.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AuthTokenFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Every collect call subscribes to upstream anew.
        upstream.collect(AuthTokenFlowCollector(collector))
    }
}
