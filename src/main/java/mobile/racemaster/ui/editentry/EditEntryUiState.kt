/*
 * Immutable edit-screen state whose fields all default, so EditEntryUiState() has no entry, loaded
 * false and no bib range.
 */
package mobile.racemaster.ui.editentry

import mobile.racemaster.data.db.entity.HistoryLineEntity

data class EditEntryUiState(
    val entry: HistoryLineEntity? = null,
    val loaded: Boolean = false,
    val raceBibsRangeStart: Int? = null,
    val raceBibsRangeCount: Int? = null,
)
