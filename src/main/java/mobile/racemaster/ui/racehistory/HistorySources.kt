package mobile.racemaster.ui.racehistory

import mobile.racemaster.data.db.dao.PulledSourceSummary
import mobile.racemaster.data.db.entity.RaceEntity

/**
 * The raw inputs for building the Race History items, bundled into a single
 * argument.
 */
internal data class HistorySources(
    val races: List<RaceEntity>,
    val sourceSummaries: List<PulledSourceSummary>,
    val lastTouchedAtMillis: Map<String, Long>,
    val maxAgeDays: Int,
)
