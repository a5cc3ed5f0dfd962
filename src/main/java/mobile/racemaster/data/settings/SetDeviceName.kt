/*
 * Overwrites the device name, including one created by getOrCreateDeviceName.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setDeviceName(name: String) {
    set(SettingsRepository.Keys.DEVICE_NAME, name)
}
