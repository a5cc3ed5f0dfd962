/*
 * Builds the history list flow lazily: nothing is read until collect runs, and each collect hands
 * every preferences snapshot to a new StringHistoryFlowCollector with this key and defaults.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StringHistoryFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
    private val key: Preferences.Key<String>,
    private val defaults: List<String>,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(StringHistoryFlowCollector(collector, repository, key, defaults))
    }
}
