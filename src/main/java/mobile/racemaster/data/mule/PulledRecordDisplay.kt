package mobile.racemaster.data.mule

/** UI data class: a pulled record with its device name and sync details. */
data class PulledRecordDisplay(
    val record: SyncRecord,
    val deviceName: String,
    val syncedAtMillis: Long?,
    val syncedToLabel: String?,
)
