/*
 * Reads a JSON list of strings stored under a given key and emits it merged with a fixed list of
 * defaults.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * The key and the defaults are fixed per instance, so one class serves every such stored list.
 */
class StringHistoryFlowCollector(
    private val collector: FlowCollector<List<String>>,
    private val repository: SettingsRepository,
    private val key: Preferences.Key<String>,
    private val defaults: List<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[key]
        // Missing or unreadable JSON leaves only the defaults in the result.
        val decoded =
            raw?.let { runCatching { repository.json.decodeFromString<List<String>>(it) }.getOrNull() }
                .orEmpty()
        // Stored entries first, followed by defaults not already stored
        val merged = decoded + defaults.filter { it !in decoded }
        // Example: stored [b, a] with defaults [a, c] emits [b, a, c]. Duplicates inside the
        // stored list itself are kept.
        collector.emit(merged)
    }
}
