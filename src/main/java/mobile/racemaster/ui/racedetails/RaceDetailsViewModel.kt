/*
 * Backs the race details form. With a race id it loads that race once into a state flow, and it
 * exposes the course and location histories as ready lists. On save it either creates a race or
 * updates the stored one, then writes the settings side effects in a fixed order: active race, app
 * mode, course history and location history. The factory takes both repositories from the app
 * container, so a screen passes only the mode and the optional race id.
 */
package mobile.racemaster.ui.racedetails

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import mobile.racemaster.data.db.entity.RaceEntity
import mobile.racemaster.data.repository.RaceRepository
import mobile.racemaster.data.settings.AppMode
import mobile.racemaster.data.settings.SettingsRepository
import mobile.racemaster.di.appContainer

/**
 * The race form of [mode]: creates a race, or edits the one with [raceId]. Saving makes the race
 * the active race and the mode the app mode, and puts course and location at the front of their
 * histories.
 */
class RaceDetailsViewModel(
    private val mode: AppMode,
    private val raceId: Long?,
    private val raceRepository: RaceRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    /**
     * Written only by the init load and by clearRace; save never writes the saved race back here.
     */
    private val _race = MutableStateFlow<RaceEntity?>(null)

    /** The race being edited, once loaded; null for a new race. */
    val race: StateFlow<RaceEntity?> = _race.asStateFlow()

    /**
     * Eagerly started, so the histories begin loading as soon as the view model exists, before any
     * screen collects them; until their first emission both lists are empty.
     */
    val courseOptions: StateFlow<List<String>> = settingsRepository.courseHistory
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val locationOptions: StateFlow<List<String>> = settingsRepository.locationHistory
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * With a null raceId nothing loads and race stays null, which is what marks the form as a new
     * race.
     */
    init {
        if (raceId != null) viewModelScope.launch { _race.value = raceRepository.getRace(raceId) }
    }

    /** Creates or updates the race (the fields are already checked) and returns its id. */
    suspend fun save(
        name: String,
        course: String,
        location: String,
        start: Int?,
        count: Int?,
    ): Long {
        // Read again instead of taken from race, so a save that comes before the init load
        // finishes still finds the stored race. If the repository returns no race for the id, the
        // save falls through to creating a new race.
        val existing = raceId?.let { raceRepository.getRace(it) }
        val id = if (existing == null) {
            raceRepository.createRace(
                name,
                course,
                location,
                start,
                count,
                settingsRepository.getOrCreateDeviceName(),
            )
        } else {
            // The id stays that of the stored race; updateDetails gets the entity as it was just
            // read.
            raceRepository.updateDetails(existing, name, course, location, start, count)
            existing.id
        }
        // These settings change only after the create or update has returned; if that call throws,
        // none of them are written.
        settingsRepository.setActiveRaceId(id)
        settingsRepository.setAppMode(mode)
        settingsRepository.addCourseToHistory(course)
        settingsRepository.addLocationToHistory(location)
        return id
    }

    /** Gives up the race: no race is active any more and the form holds none. */
    suspend fun clearRace() {
        // Only the active race setting and this form's state change; the race itself stays stored.
        settingsRepository.clearActiveRaceId()
        _race.value = null
    }

    companion object {
        /**
         * Builds the view model for a given mode and optional race id; the repositories come from
         * the app container at creation time.
         */
        fun factory(mode: AppMode, raceId: Long?): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val c = appContainer()
                RaceDetailsViewModel(mode, raceId, c.raceRepository, c.settingsRepository)
            }
        }
    }
}
