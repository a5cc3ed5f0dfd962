package mobile.racemaster.data.repository

import mobile.racemaster.data.db.entity.HistoryAction

/** 時計用の split 列番号。 */
const val CLOCK_SPLIT_NUMBER = 0

/** 編集対象として選択できない root 操作。 */
internal val NON_EDITABLE_ROOT_ACTIONS: Set<HistoryAction> = setOf(
    HistoryAction.STOP,
    HistoryAction.RESET,
    HistoryAction.UNDO,
    HistoryAction.MODE_START,
)

/** split を含まないアクション。 */
internal val NO_SPLIT_ACTIONS: Set<HistoryAction> = setOf(
    HistoryAction.RETIRE,
    HistoryAction.STOP,
)
