/*
 * Holds one pulled record's JSON payload with its source device, race label, line number, pull
 * time, and optional sync and relay details.
 */
package mobile.racemaster.data.db.entity

/**
 * Unless given, new instances start with id 0, an empty deviceName and null sync target, sync time
 * and relay time.
 */
data class PulledRecordEntity(
    val id: Long = 0,
    val recordUuid: String,
    val sourceDeviceId: String,
    val sourceRaceLabel: String,
    val lineNumber: Long,
    val deviceName: String = "",
    val payloadJson: String,
    val pulledAtMillis: Long,
    val syncedAtMillis: Long? = null,
    val syncedTargetName: String? = null,
    val confirmationRelayedAtMillis: Long? = null,
)
