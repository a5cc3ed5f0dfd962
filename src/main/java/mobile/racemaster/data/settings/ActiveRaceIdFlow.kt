/*
 * Exposes the stored active race id as a cold flow derived from a preferences flow.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveRaceIdFlow(
    private val source: Flow<Preferences>,
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        // Emits once per snapshot, even when the value is unchanged, and emits null when the key
        // is unset.
        source.collect { preferences ->
            collector.emit(preferences[SettingsRepository.Keys.ACTIVE_RACE_ID])
        }
    }
}
