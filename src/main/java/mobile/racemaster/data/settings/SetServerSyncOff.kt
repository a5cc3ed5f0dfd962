/*
 * Stores the server sync off flag in a mutable preferences set.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setServerSyncOff(off: Boolean) {
    this[SettingsRepository.Keys.SERVER_SYNC_OFF] = off
}
