package mobile.racemaster.ui.timemode

import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.repository.LineSyncState

/** One row of the time list: the latest line of a split (or start/stop) and how it shows. */
data class TimeSplitRowUi(
    val lineId: Long,
    val splitNumber: Int?,
    val elapsedMillis: Long,
    val action: HistoryAction,
    val note: String?,
    val syncState: LineSyncState,
    val syncedToLabel: String?,
    val editedFromLineNumber: Long?,
    val editable: Boolean,
)
