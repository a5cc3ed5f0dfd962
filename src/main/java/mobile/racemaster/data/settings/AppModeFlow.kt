/*
 * Turns each preferences snapshot into the stored app mode, decoded from its saved name.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppModeFlow(
    private val source: Flow<Preferences>,
) : Flow<AppMode?> {
    override suspend fun collect(collector: FlowCollector<AppMode?>) {
        // Emits null when the key is unset; valueOf throws for a name that matches no constant.
        source.collect { preferences ->
            collector.emit(preferences[SettingsRepository.Keys.APP_MODE]?.let { AppMode.valueOf(it) })
        }
    }
}
