/*
 * Saves the mode as the name string of its enum constant.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setAppMode(mode: AppMode) {
    set(SettingsRepository.Keys.APP_MODE, mode.name)
}
