/*
 * Receives preferences snapshots and forwards only the server base URL downstream.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ServerBaseUrlFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key reads as null, so null is emitted, with no empty-string fallback.
        collector.emit(value[SettingsRepository.Keys.SERVER_BASE_URL])
    }
}
