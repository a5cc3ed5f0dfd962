/*
 * Immutable value bundle of an optional race, its history lines, unsynced count, last sync time
 * and ids of lines with any sync.
 */
package mobile.racemaster.ui.cpmode

import mobile.racemaster.data.db.entity.HistoryLineEntity
import mobile.racemaster.data.db.entity.RaceEntity

internal data class RaceContext(
    val race: RaceEntity?,
    val entries: List<HistoryLineEntity>,
    val unsyncedCount: Int,
    val lastSyncedAtMillis: Long?,
    val linesWithAnySync: Set<Long>,
)
