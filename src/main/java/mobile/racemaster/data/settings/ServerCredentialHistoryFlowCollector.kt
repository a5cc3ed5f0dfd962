/*
 * Decodes the server setup history, stored as one JSON string under a settings key, into
 * ServerSetupDraft values for the wrapped collector.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ServerCredentialHistoryFlowCollector(
    private val collector: FlowCollector<List<ServerSetupDraft>>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    /**
     * Emits once per snapshot, even when only unrelated keys changed; a decode failure yields an
     * empty list rather than ending the flow.
     */
    override suspend fun emit(value: Preferences) {
        // An absent key gives null here and ends up as the empty list.
        val raw = value[SettingsRepository.Keys.SERVER_CREDENTIAL_HISTORY]
        // Missing or undecodable history yields an empty list
        val history = raw?.let { runCatching { repository.json.decodeFromString<List<ServerSetupDraft>>(it) }.getOrNull() }.orEmpty()
        // An exception thrown by the downstream collector is outside the runCatching above and
        // ends the collection.
        collector.emit(history)
    }
}
