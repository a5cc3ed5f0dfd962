package mobile.racemaster.data.repository

import mobile.racemaster.data.db.entity.HistoryAction

/**
 * File-private set of actions, checked by membership only, so listing order has no meaning.
 */
private val NON_EDITABLE_ROOT_ACTIONS = setOf(
    HistoryAction.START,
    HistoryAction.STOP,
    HistoryAction.RESET,
    HistoryAction.UNDO,
    HistoryAction.MODE_START,
)
