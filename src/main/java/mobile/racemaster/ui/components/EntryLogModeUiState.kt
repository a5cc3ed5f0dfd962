package mobile.racemaster.ui.components

import mobile.racemaster.ui.cpmode.RaceContext

/**
 * What an entry-log screen shows; the context's race is null when there is none to record on.
 * [started] and [stopped] tell the state of the mode's clock in the current segment.
 */
internal data class EntryLogModeUiState(
    val context: RaceContext,
    val rows: List<EntryLogRow>,
    val canUndo: Boolean,
    val started: Boolean,
    val stopped: Boolean,
)
