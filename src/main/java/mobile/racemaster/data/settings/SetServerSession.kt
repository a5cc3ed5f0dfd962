/*
 * Stores the server base URL and auth token together, the same pair that clearServerSession
 * removes.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setServerSession(baseUrl: String, token: String) {
    set(SettingsRepository.Keys.SERVER_BASE_URL, baseUrl)
    set(SettingsRepository.Keys.AUTH_TOKEN, token)
}
