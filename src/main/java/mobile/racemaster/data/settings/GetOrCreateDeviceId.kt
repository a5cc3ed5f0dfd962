package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.MutablePreferences

import java.util.UUID

/**
 * Get-or-create for an immutable, generated-once identifier (the device id).
 */
internal suspend fun MutablePreferences.getOrCreateDeviceId(): String {
    // A stored id is returned unchanged; a new random UUID is written only when none exists.
    return get(SettingsRepository.Keys.DEVICE_ID) ?: run {
        val generated = UUID.randomUUID().toString()
        set(SettingsRepository.Keys.DEVICE_ID, generated)
        generated
    }
}
