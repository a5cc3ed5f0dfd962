/*
 * Maps each history action to the words that rows and the action picker show.
 */
package mobile.racemaster.ui.bibsmode

import mobile.racemaster.data.db.entity.HistoryAction

/** How an action is named in rows and in the action picker. */
fun HistoryAction.displayName(): String = when (this) {
    // The when has no else, so a new HistoryAction value does not compile until it gets a name
    // here.
    HistoryAction.MODE_START -> "Mode start"
    HistoryAction.START -> "Start"
    HistoryAction.SPLIT -> "Split"
    HistoryAction.BIB -> "Bib"
    HistoryAction.RETIRE -> "Retire"
    HistoryAction.STOP -> "Stop"
    HistoryAction.RESET -> "Reset"
    HistoryAction.UNDO -> "Undo"
}
