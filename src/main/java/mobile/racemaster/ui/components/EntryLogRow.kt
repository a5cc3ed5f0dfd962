package mobile.racemaster.ui.components

import mobile.racemaster.data.db.entity.HistoryLineEntity
import mobile.racemaster.data.repository.LineSyncState

/** One visible line of the current segment as a SplitRow shows it. */
internal data class EntryLogRow(
    val line: HistoryLineEntity,
    val elapsedMillis: Long,
    val label: String,
    val syncState: LineSyncState,
    val syncedToLabel: String?,
    val editable: Boolean,
)
