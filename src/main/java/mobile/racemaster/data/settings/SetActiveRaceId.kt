/*
 * Stores id as the active race id, replacing any earlier value.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setActiveRaceId(id: Long) {
    set(SettingsRepository.Keys.ACTIVE_RACE_ID, id)
}
