/*
 * Decides once where the app opens, as a StateFlow that starts at Loading and turns Ready after a
 * single read of the stored mode and active race id. If the stored race id points at a race that
 * no longer exists, the stored session is cleared and no mode is forwarded to. The factory builds
 * the view model from the app container's settings and race repositories.
 */
package mobile.racemaster.navigation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import mobile.racemaster.data.repository.RaceRepository
import mobile.racemaster.data.settings.SettingsRepository
import mobile.racemaster.di.appContainer

/**
 * Reads the stored app mode once at start. A stored active race that no longer exists (deleted
 * from the history) makes the session stale: race id and mode are cleared together and the app
 * stays on the mode picker.
 */
class AppEntryViewModel(
    settingsRepository: SettingsRepository,
    raceRepository: RaceRepository,
) : ViewModel() {

    /**
     * Only the first value of each setting is read, so later changes to the mode or race id never
     * emit again; the flow emits exactly once.
     */
    val startDestinationState: StateFlow<StartDestinationState> = flow {
        val mode = settingsRepository.appMode.first()
        val raceId = settingsRepository.activeRaceId.first()
        // A null race id skips the lookup and forwards the stored mode as it is. Example: mode CP
        // with race 7 gives Ready(CP) while race 7 exists, and Ready(null) once it has been
        // deleted.
        if (raceId != null && raceRepository.getRace(raceId) == null) {
            settingsRepository.clearStaleSessionState()
            emit(StartDestinationState.Ready(lastUsedMode = null))
        } else {
            emit(StartDestinationState.Ready(lastUsedMode = mode))
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, StartDestinationState.Loading)

    /**
     * The factory pulls its repositories from appContainer() inside the initializer, so they are
     * resolved when the view model is created.
     */
    companion object {
        val factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val c = appContainer()
                AppEntryViewModel(c.settingsRepository, c.raceRepository)
            }
        }
    }
}
