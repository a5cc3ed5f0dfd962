/*
 * Serializable login reply carrying a token, a username and an admin flag.
 */
package mobile.racemaster.data.mule

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String,
    val username: String,
    val isAdmin: Boolean
)
