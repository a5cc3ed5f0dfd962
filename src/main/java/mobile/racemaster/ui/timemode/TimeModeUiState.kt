package mobile.racemaster.ui.timemode

import mobile.racemaster.data.db.entity.RaceEntity

/** The time screen: [race] is null (once [loaded]) when there is no active race. */
data class TimeModeUiState(
    val loaded: Boolean = false,
    val race: RaceEntity? = null,
    val rows: List<TimeSplitRowUi> = emptyList(),
    val canUndo: Boolean = false,
    val unsyncedCount: Int = 0,
    val lastSyncedAtMillis: Long? = null,
)
