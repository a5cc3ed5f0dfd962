/*
 * Turns each preferences snapshot into the server sync maximum age in days, never null.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServerSyncMaxAgeDaysFlow(
    private val source: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Any stored value, zero included, passes through unchanged; only an absent key gets the
        // default.
        source.collect { preferences ->
            collector.emit(
                preferences[SettingsRepository.Keys.SERVER_SYNC_MAX_AGE_DAYS]
                    ?: DEFAULT_SERVER_SYNC_MAX_AGE_DAYS,
            )
        }
    }
}
