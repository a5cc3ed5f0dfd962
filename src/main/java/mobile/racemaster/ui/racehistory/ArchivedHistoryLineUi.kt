package mobile.racemaster.ui.racehistory

import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.db.entity.HistoryMode
import mobile.racemaster.data.repository.LineSyncState

/**
 * UI projection of one line in an archived (read-only) race of the Race History
 * screen.
 */
data class ArchivedHistoryLineUi(
    val id: Long,
    val mode: HistoryMode,
    val action: HistoryAction,
    val bibNumber: Int?,
    val splitNumber: Int?,
    val lineNumber: Long,
    val elapsedMillis: Long,
    val note: String?,
    val dupSplitRefs: List<Int>,
    /** Wall-clock epoch-millis of the line. */
    val timestampMillis: Long,
    /** Sync state of the line. */
    val syncState: LineSyncState,
    /** Whether the row is the UNDO marker itself. */
    val isUndoMarker: Boolean,
    /** If this line edited/deleted/undid an earlier line, that line's number. */
    val editedFromLineNumber: Long?,
    /** Server names this line is already synced to. */
    val syncedTo: List<String>,
)
