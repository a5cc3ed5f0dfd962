/*
 * Removes the active race id key from the preferences being edited.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.clearActiveRaceId() {
    remove(SettingsRepository.Keys.ACTIVE_RACE_ID)
}
