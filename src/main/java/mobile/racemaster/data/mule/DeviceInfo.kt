package mobile.racemaster.data.mule

import kotlinx.serialization.Serializable

/**
 * Minimal device/state metadata.
 */
@Serializable
data class DeviceInfo(
    val deviceId: String,
    val raceLabel: String,
    val lastLineNumber: Long,
    val deviceName: String = "",
    val relayCount: Int = 0,
    val pollIntervalMs: Long = 5000
)
