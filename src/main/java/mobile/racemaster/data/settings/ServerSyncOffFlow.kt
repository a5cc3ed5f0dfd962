/*
 * Turns each preferences snapshot into the server sync off flag, so collectors always get a
 * Boolean.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServerSyncOffFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // An absent key reads as false.
        source.collect { preferences ->
            collector.emit(preferences[SettingsRepository.Keys.SERVER_SYNC_OFF] ?: false)
        }
    }
}
