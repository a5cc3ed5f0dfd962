/*
 * Writes the server sync maximum age into a mutable preferences set, with no range check.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setServerSyncMaxAgeDays(days: Int) {
    this[SettingsRepository.Keys.SERVER_SYNC_MAX_AGE_DAYS] = days
}
