/*
 * Turns the repository's raw server status into the status the app banner shows, combining it with
 * the sync-off setting and kicking off polling when the view model is built. Both repositories
 * come from the app container through the factory below.
 */
package mobile.racemaster.ui.components

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import mobile.racemaster.data.mule.ServerStatus
import mobile.racemaster.data.mule.ServerStatusRepository
import mobile.racemaster.data.mule.ServerStatusState
import mobile.racemaster.data.settings.SettingsRepository
import mobile.racemaster.di.appContainer

// Starts server status polling on creation. While server sync is off, any
// known status is reported as PAUSED.
class AppBannerViewModel(
    serverStatusRepository: ServerStatusRepository,
    settingsRepository: SettingsRepository,
) : ViewModel() {

    /**
     * Seeded with the repository's current value so collectors get a status before the combined
     * flow emits; the upstream keeps running 5 seconds after the last subscriber leaves, so a
     * quick resubscribe reuses it.
     */
    val serverStatus: StateFlow<ServerStatusState> =
        combine(
            serverStatusRepository.state,
            settingsRepository.serverSyncOff,
        ) { state, off ->
            if (off && state.status != ServerStatus.UNKNOWN) state.copy(status = ServerStatus.PAUSED)
            else state
        }.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            serverStatusRepository.state.value,
        )

    init {
        // Polling receives this view model's scope, tying its coroutines to the view model's
        // lifetime.
        serverStatusRepository.startPolling(
            viewModelScope,
            settingsRepository.serverBaseUrl,
        )
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The container is looked up each time the factory creates an instance.
                val c = appContainer()
                AppBannerViewModel(c.serverStatusRepository, c.settingsRepository)
            }
        }
    }
}
