/*
 * Accepts trimmed names of ASCII letters, digits and hyphens only.
 */
package mobile.racemaster.data.repository

/** 大会名のバリデーション。 */
private val RACE_NAME_REGEX = Regex("^[a-zA-Z0-9-]+$")

fun isValidRaceName(name: String): Boolean = RACE_NAME_REGEX.matches(name.trim())
