/*
 * Removes the active race id and app mode, and leaves other keys untouched.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.clearStaleSessionState() {
    remove(SettingsRepository.Keys.ACTIVE_RACE_ID)
    remove(SettingsRepository.Keys.APP_MODE)
}
