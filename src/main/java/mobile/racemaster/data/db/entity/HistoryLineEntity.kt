package mobile.racemaster.data.db.entity

/**
 * One append-only line of a race's history (`history_lines`). An edit or undo is a new line whose
 * refLineNumber names the line it changes; only syncedAtMillis is ever rewritten. The constructor
 * order is the column order, which HistoryLineDao_Impl relies on positionally.
 */
data class HistoryLineEntity(
    val id: Long = 0,
    val raceId: Long,
    val mode: HistoryMode,
    val action: HistoryAction,
    val bibNumber: Int? = null,
    val splitNumber: Int? = null,
    val lineNumber: Long,
    val refLineNumber: Long? = null,
    val note: String? = null,
    val timestampMillis: Long,
    val recordUuid: String,
    val syncedAtMillis: Long? = null,
)

/** A split number as shown in a row: "#3", or "-" for a line without one. */
fun formatSplitRef(splitNumber: Int?): String = splitNumber?.let { "#$it" } ?: "-"

/** A history line number as shown in "Edited from …". */
fun formatLineRef(lineNumber: Long): String = "line $lineNumber"
