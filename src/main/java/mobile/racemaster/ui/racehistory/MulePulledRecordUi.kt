/*
 * Carries one history record's fields, sync state and flags as a plain immutable value with no
 * logic of its own.
 */
package mobile.racemaster.ui.racehistory

import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.repository.LineSyncState

/**
 * As a data class, equality, hashCode and copy cover every constructor property, including the
 * dupSplitRefs list.
 */
data class MulePulledRecordUi(
    val recordUuid: String,
    val action: HistoryAction,
    val bibNumber: Int?,
    val splitNumber: Int?,
    val lineNumber: Long,
    val elapsedMillis: Long,
    val note: String?,
    val syncState: LineSyncState,
    val syncedToLabel: String?,
    val isTimeRecord: Boolean,
    val isUndoMarker: Boolean,
    val editedFromLineNumber: Long?,
    val dupSplitRefs: List<Int>
)
