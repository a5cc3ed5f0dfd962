/*
 * Exposes mule mode's state to the screen and forwards its actions to MuleSyncEngine and
 * SettingsRepository. Every flow is made into a StateFlow with SharingStarted.Eagerly, so values
 * are collected from construction and survive screen recomposition. The engine is started in init
 * and stopped in onCleared, so it runs exactly as long as this view model. Switch changes are
 * written to settings in viewModelScope, and the screen sees them only when the settings flows
 * emit again.
 */
package mobile.racemaster.ui.mulemode

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import mobile.racemaster.data.db.entity.KnownDeviceEntity
import mobile.racemaster.data.mule.DiscoveredDevice
import mobile.racemaster.data.mule.MuleSyncEngine
import mobile.racemaster.data.mule.PresenceFlow
import mobile.racemaster.data.settings.SettingsRepository
import mobile.racemaster.di.appContainer

/**
 * Mule mode's state: the phones the engine lists, those seen before, the push outcome, why
 * nothing can be pushed, the pulled records' unsynced count and last pull, and the Bluetooth and
 * automatic sync switches. The engine runs while this view model lives.
 */
class MuleModeViewModel(
    private val engine: MuleSyncEngine,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {
    /**
     * Starts as an empty list; the engine's first emission replaces it.
     */
    val devices: StateFlow<List<DiscoveredDevice>> =
        engine.observeDevices().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Built from the devices StateFlow, so it must be declared after devices; property
     * initializers run in order, and devices would still be null here if the two lines were
     * swapped.
     */
    val previouslySeen: StateFlow<List<KnownDeviceEntity>> = engine.observePreviouslySeen(devices)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Passed through as it is, so the engine, not this class, decides when it changes and when it
     * clears.
     */
    val statusMessage: StateFlow<String?> = engine.statusMessage

    val lastSyncedAtMillis: StateFlow<Long?> =
        engine.observeLastSyncedAtMillis().stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The pulled records not yet pushed to the server. */
    val unsyncedCount: StateFlow<Int> = engine.muleRepository.pulledRecordDao.observeUnsyncedCount()
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * Reads the DAO through the engine's repository; null until the DAO first emits.
     */
    val lastPulledAtMillis: StateFlow<Long?> = engine.muleRepository.pulledRecordDao
        .observeLastPulledAtMillis()
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Why nothing is pushed: server sync switched off, or no stored session; null when pushing. */
    val pushBlockedReason: StateFlow<String?> = combine(
        settingsRepository.serverSyncOff,
        PresenceFlow(settingsRepository.authToken),
    ) { syncOff, loggedIn ->
        when {
            // Checked first, so when sync is off and no session is stored, only the sync-off
            // reason is shown.
            syncOff -> "Server sync is off: records are collected but not pushed"
            // loggedIn comes from PresenceFlow over the stored auth token.
            !loggedIn -> "Not logged in to a sync server: records are collected but not pushed"
            else -> null
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val autoSyncStopped: StateFlow<Boolean> =
        settingsRepository.autoSyncStopped.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val bluetoothOff: StateFlow<Boolean> =
        settingsRepository.bluetoothOff.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    init {
        // Started during construction, so the engine is already running before the screen collects
        // any flow.
        engine.start()
    }

    fun syncNow() = engine.syncNow()

    fun dismissStatusMessage() = engine.dismissStatusMessage()

    fun forgetDevice(deviceId: String) = engine.forgetDevice(deviceId)

    /**
     * The write is asynchronous, so autoSyncStopped changes only after settings emit the new
     * value.
     */
    fun setAutoSyncStopped(stopped: Boolean) {
        viewModelScope.launch { settingsRepository.setAutoSyncStopped(stopped) }
    }

    fun setBluetoothOff(off: Boolean) {
        viewModelScope.launch { settingsRepository.setBluetoothOff(off) }
    }

    /**
     * Pairs with engine.start() in init, so leaving mule mode and clearing the view model stops
     * the engine.
     */
    override fun onCleared() = engine.stop()

    companion object {
        val factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val c = appContainer()
                MuleModeViewModel(c.muleSyncEngine, c.settingsRepository)
            }
        }
    }
}
