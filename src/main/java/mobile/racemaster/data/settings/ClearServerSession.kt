/*
 * Removes both the server base URL and the auth token from these preferences.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.clearServerSession() {
    remove(SettingsRepository.Keys.SERVER_BASE_URL)
    remove(SettingsRepository.Keys.AUTH_TOKEN)
}
