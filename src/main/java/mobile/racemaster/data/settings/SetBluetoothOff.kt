/*
 * Records whether Bluetooth is off, overwriting any previous flag value.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setBluetoothOff(off: Boolean) {
    set(SettingsRepository.Keys.BLUETOOTH_OFF, off)
}
