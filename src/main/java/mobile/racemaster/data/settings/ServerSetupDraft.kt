/*
 * Groups a server's url, username and password into one serializable value.
 */
package mobile.racemaster.data.settings

import kotlinx.serialization.Serializable

@Serializable
data class ServerSetupDraft(val url: String, val username: String, val password: String)
