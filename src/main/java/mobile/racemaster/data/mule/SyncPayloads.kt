package mobile.racemaster.data.mule

import kotlinx.serialization.Serializable

/**
 * A mule's request to a timing phone: its own lines after [sinceLineNumber], its relay
 * manifest, or the records of [originDeviceId] that it holds. [offset] is where in the answer
 * the next piece to read starts (MuleGattProfile.piece); it is not part of [requestKey], so the
 * pieces of one answer are cut from one built answer.
 */
@Serializable
data class PullRequest(
    val sinceLineNumber: Long = 0,
    val requestRelayManifest: Boolean = false,
    val originDeviceId: String? = null,
    val originRaceLabel: String? = null,
    val offset: Int = 0,
) {
    /** Requests with the same key get the same answer while the phone's state is unchanged. */
    val requestKey: String
        get() = "$requestRelayManifest|$originDeviceId|$originRaceLabel|$sinceLineNumber"
}

/** The uuids that the server confirmed, and the server's name. */
@Serializable
data class AckPayload(
    val recordUuids: List<String>,
    val serverName: String,
)
