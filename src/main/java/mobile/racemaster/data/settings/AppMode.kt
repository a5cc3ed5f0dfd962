/*
 * Lists the four modes the app can be in, as enum constants.
 */
package mobile.racemaster.data.settings

enum class AppMode { TIME, BIBS, MULE, CP }
