/*
 * Feeds the Race History list and carries out deletions. racesWithActivity follows the race table
 * and, for each race, its last history line time, switching to a new set of per-race flows
 * whenever the race list changes. items joins this with the pulled source summaries, the last pull
 * time per race label, the age limit and the active race, and hands them all to buildHistoryItems.
 * Deletions only write to the DAOs; the list then updates through these same observed flows.
 */
package mobile.racemaster.ui.racehistory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import mobile.racemaster.data.db.dao.HistoryLineDao
import mobile.racemaster.data.db.dao.PulledRecordDao
import mobile.racemaster.data.db.dao.RaceDao
import mobile.racemaster.data.db.entity.RaceEntity
import mobile.racemaster.data.mule.LastTouchedByLabelFlow
import mobile.racemaster.data.settings.SettingsRepository
import mobile.racemaster.di.appContainer

/** The Race History list: local races and pulled sources, and their deletion. */
@OptIn(ExperimentalCoroutinesApi::class)
class RaceHistoryViewModel(
    private val raceDao: RaceDao,
    historyLineDao: HistoryLineDao,
    private val pulledRecordDao: PulledRecordDao,
    settingsRepository: SettingsRepository,
) : ViewModel() {

    /** The races with the time of each one's last history line, where it has one. */
    private val racesWithActivity: Flow<Pair<List<RaceEntity>, Map<Long, Long>>> =
        raceDao.observeAll().flatMapLatest { races ->
            // combine over no flows ends without emitting, so an empty history would never show.
            if (races.isEmpty()) return@flatMapLatest flowOf(races to emptyMap())
            // One activity flow per race. Example: races 1 and 2, with a last line at 500 for race
            // 1 and none for race 2, give the map {1=500}.
            combine(
                races.map { race ->
                    historyLineDao.observeLastActivityAtMillis(race.id).map { race.id to it }
                },
            ) { lastActivityAt ->
                // A race without lines is left out, so its creation time counts instead.
                races to lastActivityAt.mapNotNull { (id, at) -> at?.let { id to it } }.toMap()
            }
        }

    /**
     * Each of the five inputs re-runs buildHistoryItems when it emits; the list starts empty until
     * all five have emitted.
     */
    val items: StateFlow<List<HistoryItemUi>> =
        combine(
            racesWithActivity,
            pulledRecordDao.observeSourceSummaries(),
            LastTouchedByLabelFlow(pulledRecordDao.observeLastTouchedByRaceLabel()),
            settingsRepository.serverSyncMaxAgeDays,
            settingsRepository.activeRaceId,
        ) { (races, lastActivityAt), summaries, lastTouched, maxAgeDays, activeRaceId ->
            // The clock is read on each emission, so staleness is judged anew when any input
            // changes, not as time passes.
            buildHistoryItems(
                HistorySources(races, summaries, lastTouched, maxAgeDays),
                activeRaceId,
                lastActivityAt,
                System.currentTimeMillis(),
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Deletes the race; its history lines go with it (foreign key cascade). */
    fun deleteRace(raceId: Long) {
        // Runs in viewModelScope, so a delete still pending when the view model is cleared is
        // cancelled.
        viewModelScope.launch { raceDao.deleteById(raceId) }
    }

    /** Deletes every record pulled from [sourceDeviceId] for [raceLabel]. */
    fun deleteMuleSource(raceLabel: String, sourceDeviceId: String) {
        // The row goes away once the source summaries flow emits without this source.
        viewModelScope.launch { pulledRecordDao.deleteForSource(raceLabel, sourceDeviceId) }
    }

    /**
     * factory is one shared instance; each view model it creates takes the DAOs and settings from
     * the app container.
     */
    companion object {
        val factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val c = appContainer()
                RaceHistoryViewModel(
                    raceDao = c.database.raceDao(),
                    historyLineDao = c.database.historyLineDao(),
                    pulledRecordDao = c.muleRepository.pulledRecordDao,
                    settingsRepository = c.settingsRepository,
                )
            }
        }
    }
}
