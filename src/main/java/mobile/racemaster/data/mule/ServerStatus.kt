/*
 * Five server states; UNKNOWN is declared first, so it has ordinal zero.
 */
package mobile.racemaster.data.mule

enum class ServerStatus { UNKNOWN, ONLINE, OFFLINE, INVALID, PAUSED }
