/*
 * Assembles the three stored draft fields into one ServerSetupDraft for each preferences snapshot
 * it receives.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DraftFlowCollector(
    private val collector: FlowCollector<ServerSetupDraft>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Missing draft fields fall back to empty strings
        val draft = ServerSetupDraft(
            value[SettingsRepository.Keys.DRAFT_SERVER_URL].orEmpty(),
            value[SettingsRepository.Keys.DRAFT_USERNAME].orEmpty(),
            value[SettingsRepository.Keys.DRAFT_PASSWORD].orEmpty(),
        )
        // A draft is emitted even when all three keys are unset, with every field empty.
        collector.emit(draft)
    }
}
