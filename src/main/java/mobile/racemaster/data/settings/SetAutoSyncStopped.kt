/*
 * Records whether auto sync is stopped, overwriting any previous flag value.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setAutoSyncStopped(stopped: Boolean) {
    set(SettingsRepository.Keys.AUTO_SYNC_STOPPED, stopped)
}
