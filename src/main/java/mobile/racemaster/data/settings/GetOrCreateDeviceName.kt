/*
 * Returns the stored device name, or generates and saves one when none exists.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.MutablePreferences

import mobile.racemaster.util.generateDeviceName

internal suspend fun MutablePreferences.getOrCreateDeviceName(): String {
    return get(SettingsRepository.Keys.DEVICE_NAME) ?: run {
        // Runs only when no device name is stored yet.
        val generated = generateDeviceName()
        set(SettingsRepository.Keys.DEVICE_NAME, generated)
        generated
    }
}
