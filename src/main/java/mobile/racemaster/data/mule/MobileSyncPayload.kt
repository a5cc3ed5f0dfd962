/*
 * Groups ServerSyncRecord lists under string map keys for kotlinx serialization; visible only
 * within this module.
 */
package mobile.racemaster.data.mule

import kotlinx.serialization.Serializable

@Serializable
internal data class MobileSyncPayload(
    val devices: Map<String, List<ServerSyncRecord>>
)
