/*
 * Serializable entry pairing an origin device's id, name and race label with a last line number.
 */
package mobile.racemaster.data.mule

import kotlinx.serialization.Serializable

@Serializable
data class RelayManifestEntry(
    val originDeviceId: String,
    val originDeviceName: String,
    val originRaceLabel: String,
    val lastLineNumber: Long,
)
