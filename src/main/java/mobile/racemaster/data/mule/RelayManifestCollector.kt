/*
 * Stores each emitted list of pulled-source summaries on the service as its relay manifest,
 * replacing the previous list even when the new one is empty.
 */
package mobile.racemaster.data.mule

import kotlinx.coroutines.flow.FlowCollector
import mobile.racemaster.data.db.dao.PulledSourceSummary

internal class RelayManifestCollector(
    private val service: PeripheralSyncService,
) : FlowCollector<List<PulledSourceSummary>> {
    override suspend fun emit(value: List<PulledSourceSummary>) {
        service.relayManifest = value
        // Clear the response cache whenever the manifest changes.
        service.recentResponses = emptyMap()
    }
}
