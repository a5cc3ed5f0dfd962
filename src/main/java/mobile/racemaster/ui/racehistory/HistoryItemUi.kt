package mobile.racemaster.ui.racehistory

/** One top-level entry on the Race History screen — a local race or a pulled mule source. */
sealed interface HistoryItemUi {

    /**
     * A locally-held race. [label] is the user-facing title.
     * [createdByDeviceName] is the human-readable name of the phone that
     * created the race. [isActive] marks the live race.
     */
    data class LocalRace(
        val id: Long,
        val label: String,
        val createdByDeviceName: String,
        val isActive: Boolean,
        val activeModeLabels: List<String>,
        val serverSyncSkippedAsStale: Boolean,
    ) : HistoryItemUi

    /**
     * A mule source row — one device on one pulled race. [raceLabel] is the
     * race's display name; [sourceDeviceId] identifies the source device.
     * [deviceName] is the phone's human-readable name.
     */
    data class MuleSource(
        val raceLabel: String,
        val sourceDeviceId: String,
        val deviceName: String,
        val serverSyncSkippedAsStale: Boolean,
    ) : HistoryItemUi
}
