package mobile.racemaster.ui.timemode

import mobile.racemaster.data.db.entity.HistoryLineEntity

/** The split being edited: its latest line and its time from the start; [split] null if gone. */
data class EditSplitUiState(
    val split: HistoryLineEntity? = null,
    val elapsedMillis: Long = 0,
    val loaded: Boolean = false,
)
