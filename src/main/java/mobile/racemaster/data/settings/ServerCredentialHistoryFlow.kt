/*
 * Turns the settings preferences flow into the list of saved server setups.
 * ServerCredentialHistoryFlowCollector does the decoding with the repository's Json instance.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each preferences snapshot to the stored server setup history; every collector re-collects
 * the source.
 */
class ServerCredentialHistoryFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<List<ServerSetupDraft>> {
    override suspend fun collect(collector: FlowCollector<List<ServerSetupDraft>>) {
        // The repository is passed along only so the collector can use its json decoder.
        flow.collect(ServerCredentialHistoryFlowCollector(collector, repository))
    }
}
