/*
 * Receives preferences snapshots and forwards only the auth token downstream.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AuthTokenFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key reads as null, so null is emitted.
        collector.emit(value[SettingsRepository.Keys.AUTH_TOKEN])
    }
}
