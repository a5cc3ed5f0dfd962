/*
 * The two phases of the start decision that AppEntryViewModel publishes: Loading until the
 * settings are read, then Ready.
 */
package mobile.racemaster.navigation

import mobile.racemaster.data.settings.AppMode

/** Where the app starts: still reading the settings, or ready with the mode to forward to. */
sealed interface StartDestinationState {
    /**
     * Loading is the StateFlow's initial value, so it is what the screen sees first.
     */
    data object Loading : StartDestinationState

    /** [lastUsedMode] is null when there is nothing to forward to. */
    data class Ready(val lastUsedMode: AppMode?) : StartDestinationState
}
