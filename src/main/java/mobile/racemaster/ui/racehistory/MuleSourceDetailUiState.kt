package mobile.racemaster.ui.racehistory

/** One pulled source (race label and device) with its records in line order. */
data class MuleSourceDetailUiState(
    val sourceLabel: String = "",
    val deviceName: String = "",
    val records: List<MulePulledRecordUi> = emptyList(),
)
