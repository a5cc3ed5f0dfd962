/*
 * Sync reply whose added count falls back to zero when the decoded input omits it.
 */
package mobile.racemaster.data.mule

import kotlinx.serialization.Serializable

@Serializable
data class MobileSyncResponse(
    val added: Int = 0
)
