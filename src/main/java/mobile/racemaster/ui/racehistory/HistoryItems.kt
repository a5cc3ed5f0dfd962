/*
 * Turns the history sources into the flat row list of the Race History screen and gives each
 * history mode its display name. buildHistoryItems is a pure function: the clock, the active race
 * id and each race's last activity time are passed in, so the caller decides when staleness is
 * judged again. Local races and pulled sources use the same age cutoff, through one shared isStale
 * check.
 */
package mobile.racemaster.ui.racehistory

import mobile.racemaster.data.db.entity.HistoryMode
import mobile.racemaster.util.DAY_MILLIS

/** A mode's name in the history's rows. */
internal fun HistoryMode.label(): String = when (this) {
    // These names also prefix each line in a race's detail log and fill the "Modes" list of a race
    // row.
    HistoryMode.TIME -> "Time"
    HistoryMode.BIBS -> "Bibs"
    HistoryMode.CP -> "Checkpoint"
}

/**
 * The Race History rows: one per local race, in the order [HistorySources.races] come, then one
 * per pulled (race label, device) source. A row is stale, so the server sync skips it, when its
 * last activity lies more than maxAgeDays before [nowMillis]: for a race its last history line
 * ([raceLastActivityAtMillis], by race id) or else its creation, for a source the last pull under
 * its race label from any device.
 */
internal fun buildHistoryItems(
    sources: HistorySources,
    activeRaceId: Long?,
    raceLastActivityAtMillis: Map<Long, Long>,
    nowMillis: Long,
): List<HistoryItemUi> {
    // Strictly more: a row exactly maxAgeDays old is still synced.
    fun isStale(lastActivityAtMillis: Long) =
        nowMillis - lastActivityAtMillis > sources.maxAgeDays * DAY_MILLIS
    // Example: with maxAgeDays 3, a race whose last line lies 3 days and 1 ms before nowMillis is
    // stale, and one exactly 3 days old is not. A race with no lines is judged by its
    // createdAtMillis.
    val races = sources.races.map { race ->
        HistoryItemUi.LocalRace(
            id = race.id,
            label = race.label,
            createdByDeviceName = race.createdByDeviceName,
            isActive = race.id == activeRaceId,
            // A mode counts as active from its start until a reset clears that start.
            activeModeLabels = listOfNotNull(
                race.timeModeStartedAtMillis?.let { HistoryMode.TIME.label() },
                race.bibsModeStartedAtMillis?.let { HistoryMode.BIBS.label() },
                race.cpModeStartedAtMillis?.let { HistoryMode.CP.label() },
            ),
            serverSyncSkippedAsStale = isStale(
                raceLastActivityAtMillis[race.id] ?: race.createdAtMillis,
            ),
        )
    }
    // Each summary gives exactly one row, in the order the summaries come.
    val pulled = sources.sourceSummaries.map { summary ->
        HistoryItemUi.MuleSource(
            raceLabel = summary.sourceRaceLabel,
            sourceDeviceId = summary.sourceDeviceId,
            deviceName = summary.deviceName,
            // The label's map comes from a query of its own and may lag behind the summaries;
            // until it has the label, the source's own last pull stands in.
            serverSyncSkippedAsStale = isStale(
                sources.lastTouchedAtMillis[summary.sourceRaceLabel] ?: summary.lastPulledAtMillis,
            ),
        )
    }
    // Example: two races and one pulled source give three rows, with both races before the source.
    return races + pulled
}
