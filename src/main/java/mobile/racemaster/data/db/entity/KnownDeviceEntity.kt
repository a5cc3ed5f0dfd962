package mobile.racemaster.data.db.entity

/** A timing phone that a mule has met (`known_devices`), keyed by its device id. */
data class KnownDeviceEntity(
    val deviceId: String,
    val deviceName: String,
    val lastSeenAtMillis: Long,
)
