/*
 * Holds the picker's state: the device name and the mode choice, both stored through
 * SettingsRepository. The device name is a StateFlow over the stored setting. Creating the view
 * model also makes sure a name exists. selectMode writes the chosen mode and then checks the
 * active race id against RaceRepository to decide where the screen navigates. The name screen uses
 * the same class to load and save the name.
 */
package mobile.racemaster.ui.modepicker

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import mobile.racemaster.data.repository.RaceRepository
import mobile.racemaster.data.settings.AppMode
import mobile.racemaster.data.settings.SettingsRepository
import mobile.racemaster.di.appContainer

/**
 * The picker's state: this device's name, which the name screen also reads and changes; picking
 * a mode stores it.
 */
class ModePickerViewModel(
    private val settingsRepository: SettingsRepository,
    private val raceRepository: RaceRepository,
) : ViewModel() {

    /**
     * Eagerly starts collecting when the view model is created, so the value is already current
     * when a screen subscribes; it is null before the first emission.
     */
    val deviceName: StateFlow<String?> =
        settingsRepository.deviceName.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    init {
        // A phone that has never been named gets a generated name on first start.
        viewModelScope.launch { settingsRepository.getOrCreateDeviceName() }
    }

    /** This device's name, generated and stored on first use. */
    suspend fun currentDeviceName(): String = settingsRepository.getOrCreateDeviceName()

    /**
     * The name is trimmed before storing, so "  Finish A " is saved as "Finish A"; the screen
     * keeps blank names from reaching this call.
     */
    suspend fun saveDeviceName(name: String) = settingsRepository.setDeviceName(name.trim())

    /**
     * Stores [mode] as the app mode and tells whether its screen can open now: a timing mode
     * needs an active race that still exists, the mule needs none.
     */
    suspend fun selectMode(mode: AppMode): Boolean {
        // The mode is stored even when this returns false, so it is already set when the race form
        // opens for it.
        settingsRepository.setAppMode(mode)
        if (mode == AppMode.MULE) return true
        // first() takes the current stored value once instead of observing; no active race id
        // means the race form is needed.
        val raceId = settingsRepository.activeRaceId.first() ?: return false
        // An active id whose race no longer exists counts the same as having no active race.
        return raceRepository.getRace(raceId) != null
    }

    companion object {
        val factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val c = appContainer()
                ModePickerViewModel(c.settingsRepository, c.raceRepository)
            }
        }
    }
}
